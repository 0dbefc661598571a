/*
 * Sends chat through a started server and checks three cases. A muted player's line is withheld
 * and they get a notice. A shadow-muted player's line reaches only themselves. A shadow-banned
 * player's block breaks are cancelled some of the time but not always.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;

/** Jobs 12, 13 and 14: mutes, shadow mutes and shadow bans. */
class ChatTest {
    @TempDir
    Path dir;

    @Test
    void mutedChatIsBlockedUntilTheMuteExpires() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex", "punish Steve spam");

        String muted = server.run("chat Steve hi");
        // A prefix in square brackets marks what that player received, so the notice goes to Steve
        // and nobody receives his line.
        assertTrue(muted.contains("[Steve] You are muted and cannot chat."));
        assertFalse(muted.contains("<Steve> hi"));

        String free = server.run("chat Alex hello");
        // Steve still receives Alex's line, so being muted does not stop a player from reading
        // chat.
        assertTrue(free.contains("[Steve] <Alex> hello"));
        assertTrue(free.contains("[Alex] <Alex> hello"));

        // The 20 ms sleep must outlast a mute of length 1, so Alex's next line is no longer
        // blocked.
        TestServer.plugin().getDatabaseManager().mutePlayer(TestServer.id("Alex"), "Alex", "x", "CONSOLE", 1).join();
        Thread.sleep(20);
        assertTrue(server.run("chat Alex again").contains("[Steve] <Alex> again"));
    }

    @Test
    void shadowMutedChatReachesOnlyTheSender() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex");
        TestServer.plugin().getDatabaseManager().punishPlayer(TestServer.id("Steve"), "Steve", "x", "API",
                Long.MAX_VALUE, PunishmentType.SHADOW_MUTE, null, null).join();

        String chat = server.run("chat Steve hi");
        assertTrue(chat.contains("[Steve] <Steve> hi"));
        assertFalse(chat.contains("[Alex] <Steve> hi"));
        // No text containing muted may appear, so the sender gets no hint of the shadow mute.
        assertFalse(chat.contains("muted"));
    }

    @Test
    void shadowBannedPlayerLosesSomeBreaks() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex");
        DatabaseManager db = TestServer.plugin().getDatabaseManager();
        db.punishPlayer(TestServer.id("Steve"), "Steve", "x", "API", Long.MAX_VALUE, PunishmentType.SHADOW_BAN, null, null)
                .join();

        // Thirty breaks must include at least one cancelled and one allowed, so blocking every
        // break would fail this test, and so would blocking none.
        String steve = server.run(IntStream.range(0, 30).mapToObj(i -> "break Steve").toArray(String[]::new));
        assertTrue(steve.contains("Steve's break was cancelled"));
        assertTrue(steve.contains("Steve's break went through"));
        String alex = server.run(IntStream.range(0, 10).mapToObj(i -> "break Alex").toArray(String[]::new));
        assertFalse(alex.contains("cancelled"));
    }
}
