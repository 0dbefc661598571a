/*
 * Covers the screenshare from start to end. A screenshare freezes the target and refuses a second
 * one, forgive ends it, and quitting during one leaves a permanent ban. Forgive also lifts a
 * player's ban along with the ban on their address, and refuses players who are not banned or have
 * never joined.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 and 6: /screenshare, leaving during one, and /forgive. */
class ForgiveTest {
    @TempDir
    Path dir;

    @Test
    void screenshareFreezesAndLeavingBans() throws Exception {
        TestServer server = new TestServer(dir).start();
        String begin = server.run("join Steve", "screenshare Steve", "move Steve 5 64 5");
        assertTrue(begin.contains("[Steve] You have 5 minutes to join VC and do a screenshare check with an admin"));
        assertTrue(begin.contains("Screenshare freeze applied to Steve"));
        // Steve joined at 0, 64, 0 and asked to move to 5, 64, 5, so staying where he was shows
        // the freeze.
        assertTrue(begin.contains("Steve is at world 0.0, 64.0, 0.0"));
        assertTrue(server.run("screenshare Steve").contains("That player is already in a screenshare."));

        String end = server.run("forgive Steve", "move Steve 5 64 5");
        assertTrue(end.contains("Ended the screenshare of Steve"));
        // After forgive the same move goes through, so ending the screenshare also lifts the
        // freeze.
        assertTrue(end.contains("Steve is at world 5.0, 64.0, 5.0"));

        server.run("screenshare Steve", "quit Steve");
        // Quitting during a screenshare counts as a refusal and gives a permanent ban.
        assertTrue(server.run("banlist").contains("- Steve - Permanent - Reason: User refused to screenshare"));
        assertTrue(server.run("screenshare Nobody").contains("Player not found or not online: Nobody"));
        assertTrue(server.run("screenshare").contains("Usage: /screenshare <player>"));
    }

    @Test
    void forgiveLiftsTheBanAndItsAddress() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve 127.0.0.5", "punish Steve hacking");
        // Alex shares Steve's address, so Steve's ban keeps him out too.
        assertTrue(server.run("join Alex 127.0.0.5").contains("Alex was refused:"));

        String forgive = server.run("forgive Steve");
        assertTrue(forgive.contains("Forgave Steve"));
        assertTrue(forgive.contains("Steve has been forgiven by CONSOLE"));
        assertTrue(server.run("forgive Steve").contains("That player is not currently banned!"));
        assertTrue(server.run("forgive Nobody").contains("Player not found: Nobody"));

        String join = server.run("join Steve 127.0.0.5", "join Alex 127.0.0.5");
        assertTrue(join.contains("Steve joined the game from 127.0.0.5"));
        assertTrue(join.contains("Alex joined the game from 127.0.0.5"));
        // After forgive the address ban is gone as well, so both accounts get in.
        assertFalse(join.contains("refused"));
    }
}
