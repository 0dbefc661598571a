/*
 * Covers the prison and the freeze. Set-prison writes the operator's position to config.yml and
 * refuses the console and players without permission. A prison sentence teleports the target there
 * and freezes them, again after a rejoin, while a bad duration leaves the player free. The freeze
 * undoes position changes but not head turns, and it ends on forgive. The last test covers
 * DurationParser's accepted and rejected inputs.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tartarus.punishments.util.DurationParser;

/** Jobs 4, 5 and 15: /prison, /setprison and the freeze. */
class PrisonTest {
    @TempDir
    Path dir;

    @Test
    void setprisonSavesWhereThePlayerStands() throws Exception {
        TestServer server = new TestServer(dir).start();
        String set = server.run("op Mod", "join Mod", "move Mod 10 70 10", "as Mod setprison");
        assertTrue(set.contains("[Mod] Prison location set to world 10.0, 70.0, 10.0"));
        String config = Files.readString(dir.resolve("plugins/Punishments/config.yml"));
        // The YAML is matched as text with two-space indents, so any change of key names or layout
        // in the saved file fails this check.
        assertTrue(config.contains("prison:\n  location:\n    world: world\n    x: 10.0\n    y: 70.0\n    z: 10.0"));

        // Without as, the command runs from the console, which is not a player.
        assertTrue(server.run("setprison").contains("Only a player in game can set the prison location."));
        assertTrue(server.run("join Alex", "as Alex setprison").contains("[Alex] You lack permission to use this command."));
    }

    @Test
    void prisonRecordsTeleportsAndFreezesUntilRejoin() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("op Mod", "join Mod", "move Mod 10 70 10", "as Mod setprison", "join Steve", "join Alex");

        String prison = server.run("prison Steve 10m", "move Steve 0 64 0");
        assertTrue(prison.contains("Steve was teleported to world 10.0, 70.0, 10.0"));
        assertTrue(prison.contains("Imprisoned Steve for 10m"));
        // Steve asked to move to 0, 64, 0 but stays at the prison, so the sentence froze him.
        assertTrue(prison.contains("Steve is at world 10.0, 70.0, 10.0"));

        String rejoin = server.run("quit Steve", "join Steve", "move Steve 1 64 1");
        assertTrue(rejoin.contains("Steve was teleported to world 10.0, 70.0, 10.0"));
        assertTrue(rejoin.contains("Steve is at world 10.0, 70.0, 10.0"));
        assertTrue(server.run("prison Steve 1h").contains("That player is already imprisoned."));

        String invalid = server.run("prison Alex soon");
        assertTrue(invalid.contains("Invalid duration: 'soon'"));
        // A rejected duration records nothing, and Alex can still move.
        assertFalse(TestServer.plugin().getDatabaseManager().isImprisoned(TestServer.id("Alex")));
        assertTrue(server.run("move Alex 2 64 2").contains("Alex is at world 2.0, 64.0, 2.0"));
    }

    @Test
    void freezeStopsMovesButNotLookingAround() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "screenshare Steve");
        Player steve = Bukkit.getPlayerExact("Steve");
        Location here = steve.getLocation();

        // Only yaw and pitch differ from Steve's spot at 0, 64, 0, so the target is kept along
        // with its yaw of 90.
        PlayerMoveEvent look = new PlayerMoveEvent(steve, here, new Location(here.getWorld(), 0, 64, 0, 90, 30));
        Bukkit.getPluginManager().callEvent(look);
        assertEquals(90, look.getTo().getYaw());

        // One block up in y is a change of position, so the target is swapped for the starting
        // location.
        PlayerMoveEvent jump = new PlayerMoveEvent(steve, here, new Location(here.getWorld(), 0, 65, 0, 0, 0));
        Bukkit.getPluginManager().callEvent(jump);
        assertEquals(here, jump.getTo());

        assertTrue(server.run("forgive Steve", "move Steve 3 64 3").contains("Steve is at world 3.0, 64.0, 3.0"));
    }

    @Test
    void durationParserRules() {
        // 30s is 30 × 1000 = 30000 ms and 2h is 2 × 3600000 = 7200000 ms.
        assertEquals(30_000L, DurationParser.parseDurationMillis("30s"));
        assertEquals(600_000L, DurationParser.parseDurationMillis("10m"));
        assertEquals(7_200_000L, DurationParser.parseDurationMillis("2h"));
        // Input is lower-cased before matching, so 1D reads as one day.
        assertEquals(86_400_000L, DurationParser.parseDurationMillis("1D"));
        assertEquals(Long.MAX_VALUE, DurationParser.parseDurationMillis("perma"));
        // The whole string must be digits followed by one unit, so a missing unit, missing digits,
        // a sign, a decimal point or an empty string are all rejected, and the message must quote
        // the input.
        for (String bad : new String[] { "soon", "10", "m", "-1d", "1.5h", "" }) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> DurationParser.parseDurationMillis(bad));
            assertTrue(e.getMessage().contains("'" + bad + "'"));
        }
        assertThrows(IllegalArgumentException.class, () -> DurationParser.parseDurationMillis(null));
    }
}
