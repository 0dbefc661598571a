/*
 * Starts the plug-in through TestServer in three setups and checks what it leaves on disk and
 * prints: expired punishments swept at shutdown, a config.yml rewritten with moved and default
 * sections and read into ban-message lines, and a legacy database migrated on start. Results are
 * read back through TestServer.query, which opens its own SQLite connection to bans.db, and
 * through the output printed since the previous read.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;
import tartarus.punishments.util.BanMessageFormatter;

/** Jobs 16, 17 and 18: expiry on shutdown, configuration and the old database. */
class StartupTest {
    @TempDir
    Path dir;

    @Test
    void expiredPunishmentsAreRemovedOnShutdown() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex", "join Bob");
        DatabaseManager db = TestServer.plugin().getDatabaseManager();
        // Steve's ban, the IP ban and Bob's prison get expiry argument 1 and make up the shutdown
        // count of 3; Alex's Long.MAX_VALUE ban does not.
        db.punishPlayer(TestServer.id("Steve"), "Steve", "x", "CONSOLE", 1, PunishmentType.BAN, null, "127.0.0.9").join();
        db.ipBan("127.0.0.9", "x", "CONSOLE", 1, TestServer.id("Steve"));
        db.imprisonPlayer(TestServer.id("Bob"), "Bob", "x", "CONSOLE", 1, null).join();
        db.banPlayer(TestServer.id("Alex"), "Alex", "x", "CONSOLE", Long.MAX_VALUE).join();
        // Sleeping 20 ms puts the clock past an expiry of 1, whether that counts from the epoch or
        // from the call.
        Thread.sleep(20);

        assertTrue(server.stop().contains("Cleaned up 3 expired punishments on shutdown"));
        assertEquals("0", server.query("SELECT COUNT(*) FROM active_punishments WHERE player_name = 'Steve'"));
        assertEquals("0", server.query("SELECT COUNT(*) FROM ip_bans"));
        // Bob's expired prison is counted but kept, flagged with pending_release 1 instead of
        // deleted.
        assertEquals("1", server.query("SELECT pending_release FROM active_punishments WHERE player_name = 'Bob'"));
        assertEquals("1", server.query("SELECT COUNT(*) FROM active_punishments WHERE player_name = 'Alex'"));
    }

    @Test
    void configDefaultsAreAddedAndBanMessageLinesParsed() throws Exception {
        TestServer server = new TestServer(dir).writeConfig("""
                ban-reasons:
                  screensharereject:
                    reason: Refused the check
                    duration: 7d
                ban-message:
                  lines:
                    - text: "Named {player}"
                      color: dark_red
                    - text: "Amp {reason}"
                      color: "&c"
                    - text: "Section"
                      color: "§a"
                    - text: "&eCode in text"
                      color: ""
                    - text: "&eLegacy {duration} &fby {banner}"
                    - "Plain {banner}"
                    - color: red
                    - ["Listed"]
                """).start();

        String config = Files.readString(dir.resolve("plugins/Punishments/config.yml"), StandardCharsets.UTF_8);
        // On start the reason's settings move out of ban-reasons to screenshare.reject, and the
        // defaults timeout-minutes 5 and inventory-cleared-line are added.
        assertTrue(config.contains("screenshare:\n  reject:\n    duration: 7d\n"));
        assertTrue(config.contains("    reason: Refused the check\n"));
        assertTrue(config.contains("  timeout-minutes: 5\n"));
        assertTrue(config.contains("  inventory-cleared-line:\n    text: Your inventory has been cleared.\n    color: red"));
        assertFalse(config.contains("ban-reasons:\n  screensharereject"));

        ConfigManager configManager = TestServer.plugin().getConfigManager();
        // Though it moved in the file, the reason is still found as screensharereject.
        assertEquals("7d", configManager.getBanReasons().get("screensharereject").getDuration());
        List<ConfigManager.BanMessageLine> lines = configManager.getBanMessageLayout();
        // Eight entries give seven lines: the one with a color but no text is left out.
        assertEquals(7, lines.size());
        assertEquals(NamedTextColor.DARK_RED, lines.get(0).getColor());
        assertEquals(NamedTextColor.RED, lines.get(1).getColor());
        assertEquals(NamedTextColor.GREEN, lines.get(2).getColor());
        // With an empty color, a leading &e in the text gives yellow and is stripped from the
        // text.
        assertEquals(NamedTextColor.YELLOW, lines.get(3).getColor());
        assertEquals("Code in text", lines.get(3).getText());
        // Entries without a color key, the fifth as a map and the sixth as a bare string, are
        // marked legacy-colored.
        assertTrue(lines.get(4).isLegacyColored());
        assertTrue(lines.get(5).isLegacyColored());
        assertEquals("Listed", lines.get(6).getText());

        BanMessageFormatter formatter = new BanMessageFormatter(configManager);
        LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();
        // The §r resets are removed so the checks compare only color codes, text and line breaks.
        String cleared = legacy.serialize(formatter.buildBanMessage("Steve", "Hacking", "Permanent", "Mod", true))
                .replace("§r", "");
        // Placeholders are filled from the arguments, lines are joined by line breaks, and & codes
        // come out as § codes.
        assertTrue(cleared.startsWith("§4Named Steve\n§cAmp Hacking\n§aSection\n§eCode in text\n"));
        assertTrue(cleared.contains("§eLegacy Permanent §fby Mod\nPlain Mod\n"));
        // With the inventory flag true, the default red inventory-cleared line ends the message;
        // with false it ends at Listed.
        assertTrue(cleared.endsWith("\nListed\n§cYour inventory has been cleared."));
        String kept = legacy.serialize(formatter.buildBanMessage("Steve", "Hacking", "Permanent", "Mod", false))
                .replace("§r", "");
        assertTrue(kept.endsWith("\nListed"));
    }

    @Test
    void oldDatabaseIsMigrated() throws Exception {
        // This is the offline-mode UUID for Steve, name-based on "OfflinePlayer:" plus the name;
        // the joining Steve must carry it for the old row to apply.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir.resolve("plugins/Punishments"));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Punishments/bans.db"));
                Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE bans (player_uuid TEXT, player_name TEXT, reason TEXT, banner_name TEXT, "
                    + "ban_created BIGINT, ban_expires BIGINT, punishment_type TEXT, inventory_cleared BOOLEAN, banned_ip TEXT, "
                    + "return_world TEXT, return_x DOUBLE, return_y DOUBLE, return_z DOUBLE, return_yaw FLOAT, "
                    + "return_pitch FLOAT, pending_release BOOLEAN)");
            // A permanent ban with inventory_cleared set, which the join message must still show
            // after migration.
            statement.execute("INSERT INTO bans VALUES ('" + steve + "', 'Steve', 'Old reason', 'OldMod', 1000, "
                    + Long.MAX_VALUE + ", 'BAN', 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 0)");
            // This history table has no proof column; the proof read back below shows that
            // migration adds one.
            statement.execute("CREATE TABLE punishment_history (id INTEGER PRIMARY KEY AUTOINCREMENT, player_uuid TEXT NOT NULL, "
                    + "reason_id TEXT NOT NULL, punishment_type TEXT NOT NULL, duration BIGINT, created_at BIGINT NOT NULL)");
            statement.execute("INSERT INTO punishment_history (player_uuid, reason_id, punishment_type, duration, created_at) "
                    + "VALUES ('" + steve + "', 'griefing', 'BAN', 86400000, 1000)");
        }

        TestServer server = new TestServer(dir).start();
        assertTrue(server.output().contains("Migration complete. Legacy table renamed to bans_backup_v1."));
        String join = server.run("join Steve");
        assertTrue(join.contains("Reason: Old reason\nDuration: Permanent\nBanned by: OldMod\nYour inventory has been cleared."));
        assertTrue(TestServer.plugin().getDatabaseManager().updateLatestHistoryProof(steve, "https://proof"));
        assertEquals("https://proof", server.query("SELECT proof FROM punishment_history"));
        // The old table is gone, so the lookup finds no row and query returns null.
        assertNull(server.query("SELECT name FROM sqlite_master WHERE name = 'bans'"));
    }
}
