/*
 * Checks how a punishment is chosen from a reason and a player's history, which node a reason's
 * permission keyword becomes, and that the cache hides entries past their expiry.
 * calculationPrecedence starts a server on its own config, then adds history rows straight through
 * the database between calls, so each assertion sees exactly the rows added before it.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.data.PunishmentCache;
import tartarus.punishments.listeners.PlayerJoinListener;
import tartarus.punishments.listeners.PlayerJoinListener.PunishmentCalculationResult;
import tartarus.punishments.model.PunishmentType;

/** The rules that /punish rests on: escalation, permission nodes and the cache's expiry. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void calculationPrecedence() throws Exception {
        new TestServer(dir).writeConfig("""
                ban-reasons:
                  steps:
                    duration: 1d
                    mode: fractal
                    steps: [[mute, 1h], [prison, 2h]]
                  strikes:
                    duration: 1d
                    punishmentType: mute
                    mode: Linear
                    linear-threshold: 2
                    linear-action: ban
                    linear-duration: 3d
                  plain:
                    duration: 5m
                    punishmentType: prison
                punishment-scaling:
                  global-linear:
                    enabled: true
                    threshold: 4
                    action: ban
                    duration: perma
                """).start();
        PlayerJoinListener listener = TestServer.plugin().getPlayerJoinListener();
        DatabaseManager db = TestServer.plugin().getDatabaseManager();
        Map<String, ConfigManager.PunishmentReason> reasons = TestServer.plugin().getConfigManager().getBanReasons();
        UUID fractal = UUID.randomUUID();
        UUID linear = UUID.randomUUID();

        // With no history the fractal reason gives its first step, mute for 1h (3,600,000 ms),
        // with the label kept as written.
        assertEquals(new PunishmentCalculationResult(PunishmentType.MUTE, 3_600_000L, "1h"),
                listener.calculatePunishment(fractal, reasons.get("steps")));
        db.addPunishmentHistory(fractal, "steps", PunishmentType.MUTE, 0);
        assertEquals(PunishmentType.PRISON, listener.calculatePunishment(fractal, reasons.get("steps")).type());
        db.addPunishmentHistory(fractal, "steps", PunishmentType.PRISON, 0);
        // Two rows run past the two-step list, and the result stays on the last step, prison for
        // 2h (7,200,000 ms).
        assertEquals(new PunishmentCalculationResult(PunishmentType.PRISON, 7_200_000L, "2h"),
                listener.calculatePunishment(fractal, reasons.get("steps")));

        // With no history the linear reason uses its own type and duration; "Linear" is
        // capitalised, yet the strike below still applies.
        assertEquals(new PunishmentCalculationResult(PunishmentType.MUTE, 86_400_000L, "1d"),
                listener.calculatePunishment(linear, reasons.get("strikes")));
        db.addPunishmentHistory(linear, "strikes", PunishmentType.MUTE, 0);
        // One recorded strike plus the one being calculated makes two, which meets
        // linear-threshold 2: ban for 3d, 259,200,000 ms.
        assertEquals(new PunishmentCalculationResult(PunishmentType.BAN, 259_200_000L, "3d"),
                listener.calculatePunishment(linear, reasons.get("strikes")));

        // The two rows under steps don't change the plain reason's own prison for 5m (300,000 ms).
        assertEquals(new PunishmentCalculationResult(PunishmentType.PRISON, 300_000L, "5m"),
                listener.calculatePunishment(fractal, reasons.get("plain")));
        db.addPunishmentHistory(fractal, "plain", PunishmentType.PRISON, 0);
        // Three rows across all reasons make this the fourth offence, which meets global-linear
        // threshold 4; that rule overrides the reason and turns perma into Long.MAX_VALUE.
        assertEquals(new PunishmentCalculationResult(PunishmentType.BAN, Long.MAX_VALUE, "perma"),
                listener.calculatePunishment(fractal, reasons.get("plain")));
    }

    @Test
    void eachPermissionKeywordGivesItsNode() throws Exception {
        // admin, moderator and helper match in any case and become nodes under
        // tartarus.punishments; a dotted value is kept, and an empty one gives the punish node.
        Map<String, String> nodes = Map.of("Admin", "tartarus.punishments.admin", "moderator",
                "tartarus.punishments.moderator", "HELPER", "tartarus.punishments.helper", "my.node", "my.node", "",
                "tartarus.punishments.punish");
        nodes.forEach((permission, node) -> assertEquals(node, new ConfigManager.PunishmentReason("x", "X", "", "1d",
                false, permission, PunishmentType.BAN, "default", List.of(), 3, PunishmentType.BAN, "perma")
                .getFullPermissionNode()));

        // No config.yml is written before this start, so hacking and spam are reasons the plug-in
        // has without one.
        TestServer server = new TestServer(dir).start();
        assertTrue(server.run("join Steve", "join Alex", "as Alex punish Steve hacking")
                .contains("[Alex] You lack permission to use this command."));
        assertTrue(server.run("op Alex", "as Alex punish Steve spam").contains("[Alex] Muted Steve for Spamming."));
    }

    @Test
    void cacheDropsExpiredEntries() {
        PunishmentCache cache = new PunishmentCache();
        UUID player = UUID.randomUUID();
        long now = System.currentTimeMillis();
        cache.cachePunishment(player, record(PunishmentType.BAN, now - 1));
        cache.cachePunishment(player, record(PunishmentType.MUTE, Long.MAX_VALUE));
        // An expiry of 0 counts as not expired, like Long.MAX_VALUE; only the ban one millisecond
        // in the past is dropped, and each type is kept apart under one player.
        cache.cachePunishment(player, record(PunishmentType.PRISON, 0));
        assertNull(cache.getPunishment(player, PunishmentType.BAN));
        assertNotNull(cache.getPunishment(player, PunishmentType.MUTE));
        assertNotNull(cache.getPunishment(player, PunishmentType.PRISON));

        // IP bans are dropped by the same rule, applied to their fifth argument, the expiry.
        cache.cacheIpBan("127.0.0.2", new DatabaseManager.IpBanRecord("127.0.0.2", "x", "CONSOLE", now, now - 1, null));
        cache.cacheIpBan("127.0.0.3", new DatabaseManager.IpBanRecord("127.0.0.3", "x", "CONSOLE", now, now + 60_000, null));
        assertNull(cache.getIpBan("127.0.0.2"));
        assertNotNull(cache.getIpBan("127.0.0.3"));
    }

    private static DatabaseManager.PunishmentRecord record(PunishmentType type, long expiresAt) {
        return new DatabaseManager.PunishmentRecord("id", "Steve", "x", "CONSOLE", 0, expiresAt, false, type, null,
                false, null);
    }
}
