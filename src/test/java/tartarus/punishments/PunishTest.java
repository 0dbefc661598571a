/*
 * Exercises the punish command end to end. It checks the usage text and reason list, and how a
 * reason's configured type chooses a ban with kick and broadcast, a mute without kick, or a prison
 * with teleport. It also checks the ban list's order and time left. After a restart, the login
 * check must refuse a banned account, and any account on its address, with the configured ban
 * message.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 3 and 10: /punish, /banlist and the login check. */
class PunishTest {
    @TempDir
    Path dir;

    @Test
    void startsAndExplainsPunishUsage() throws Exception {
        TestServer server = new TestServer(dir).start();
        assertTrue(server.output().contains("[Punishments] Punishments plugin enabled!"));

        String usage = server.run("punish");
        assertTrue(usage.contains("Usage: /punish <player> <reason>"));
        // The usage lists each configured reason with its display name and duration.
        assertTrue(usage.contains("hacking - Hacking (Duration: perma)"));

        String invalid = server.run("join Steve", "punish Steve nosuch");
        assertTrue(invalid.contains("Invalid reason. Available reasons: "));
        assertTrue(invalid.contains("griefing"));
    }

    @Test
    void reasonChoosesBanMuteOrPrisonAndIsBroadcast() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex", "join Bob", "op Mod", "join Mod", "move Mod 10 70 10", "as Mod setprison");

        String ban = server.run("punish Steve hacking");
        assertTrue(ban.contains("Steve's inventory was cleared"));
        // Permanent in the kick text matches the perma duration in the reply.
        assertTrue(ban.contains("Steve was kicked:\n\nYou are banned from this server!\nPlayer: Steve\nReason: Hacking\n"
                + "Duration: Permanent\nBanned by: CONSOLE\nYour inventory has been cleared."));
        assertTrue(ban.contains("[Alex] Steve has been banned by CONSOLE. Reason: Hacking"));
        assertTrue(ban.contains("Banned Steve for Hacking. Duration: perma"));
        assertTrue(server.run("join Steve").contains("Banned by: CONSOLE\nYour inventory has been cleared."));

        String mute = server.run("punish Alex spam");
        assertTrue(mute.contains("[Bob] Alex has been muted by CONSOLE. Reason: Spamming"));
        assertFalse(mute.contains("Alex was kicked"));
        assertTrue(TestServer.plugin().getDatabaseManager().isMuted(TestServer.id("Alex")));

        String prison = server.run("punish Bob toxicity", "move Bob 0 64 0");
        // toxicity is a prison reason of 1h, and the teleport goes to the spot Mod set at 10, 70,
        // 10.
        assertTrue(prison.contains("Imprisoned Bob for Toxicity. Duration: 1h"));
        assertTrue(prison.contains("Bob was teleported to world 10.0, 70.0, 10.0"));
        assertTrue(prison.contains("Bob is at world 10.0, 70.0, 10.0"));

        // A second ban while one is active is refused.
        assertTrue(server.run("punish Steve hacking").contains("That player already has an active ban punishment."));
    }

    @Test
    void banlistShowsTimeLeftAndReason() throws Exception {
        TestServer server = new TestServer(dir).start();
        assertTrue(server.run("banlist").contains("There are no banned players."));

        server.run("join Steve", "join Alex", "punish Steve hacking", "punish Alex griefing");
        String list = server.run("banlist");
        assertTrue(list.contains("Banned Players (2):"));
        // A griefing ban lasts a day and a moment has passed, so the list rounds the time left
        // down to 23h 59m.
        assertTrue(list.contains("- Alex - 23h 59m left - Reason: Griefing"));
        assertTrue(list.contains("- Steve - Permanent - Reason: Hacking"));
        assertTrue(list.indexOf("- Alex") < list.indexOf("- Steve"));
    }

    @Test
    void bannedAccountAndAddressAreRefusedWithTheConfiguredMessage() throws Exception {
        // The ban-message lines are templates: {player}, {reason}, {duration} and {banner} are
        // filled in for each refused login.
        TestServer server = new TestServer(dir).config("""
                ban-message:
                  lines:
                    - text: "Gone: {player}, {reason}, {duration}, by {banner}"
                """).start();
        server.run("join Kim 127.0.0.7", "quit Kim", "join Steve 127.0.0.7", "punish Steve hacking");
        // Stopping and starting again shows that the bans survive a restart and do not live only
        // in memory.
        server.stop();

        server.start();
        String steve = server.run("join Steve");
        assertTrue(steve.contains("Steve was refused:\nGone: Steve, Hacking, Permanent, by CONSOLE"));
        assertFalse(steve.contains("Steve joined"));

        String alex = server.run("join Alex 127.0.0.7");
        // Alex has no punishment of his own, yet he is refused by address, and the message names
        // him with Steve's reason.
        assertTrue(alex.contains("Alex was refused:\nGone: Alex, Hacking, Permanent, by CONSOLE"));
        assertEquals("127.0.0.7", TestServer.plugin().getDatabaseManager().getLastSeenIp(TestServer.id("Alex")));
        // A new ban of the same address replaces the one that the login check read.
        String again = server.run("punish Kim griefing", "join Alex 127.0.0.7");
        assertTrue(again.contains("Alex was refused:\nGone: Alex, Griefing, 23h 59m, by CONSOLE"));

        assertTrue(server.run("join Bob").contains("Bob joined the game"));
    }
}
