/*
 * Checks the record commands. checkpunishments shows global strikes and, for each reason, its mode
 * and progress, or says the player never joined or the sender lacks permission. evidence add
 * attaches a proof link only to the newest punishment row. note add and note list store staff
 * notes and show them with their author.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7, 8 and 9: /checkpunishments, /evidence and /note. */
class RecordsTest {
    @TempDir
    Path dir;

    @Test
    void checkpunishmentsShowsStrikesAndEachReasonsProgress() throws Exception {
        TestServer server = new TestServer(dir).start();
        String none = server.run("join Steve", "checkpunishments Steve");
        assertTrue(none.contains("Global Strikes: 0/10 (Remaining: 10)"));
        assertTrue(none.contains("No specific punishment history found."));

        String check = server.run("punish Steve griefing", "forgive Steve", "punish Steve spam", "checkpunishments Steve");
        assertTrue(check.contains("Punishment Status for Steve"));
        // The griefing strike stays after forgive, so forgiving lifts the ban but not the strike,
        // and two strikes of ten leave eight.
        assertTrue(check.contains("Global Strikes: 2/10 (Remaining: 8)"));
        assertTrue(check.contains("• Griefing: 1 strikes"));
        // Griefing steps through Fractal mode, so after step one of three the next is a 7d ban,
        // while spam counts linearly toward three.
        assertTrue(check.contains("  Mode: Fractal | Step: 1/3 | Next: BAN (7d)"));
        assertTrue(check.contains("• Spamming: 1 strikes"));
        assertTrue(check.contains("  Mode: Linear | Progress: 1/3 (Remaining: 2)"));

        assertTrue(server.run("checkpunishments Nobody").contains("Player 'Nobody' has never joined the server."));
        assertTrue(server.run("join Alex", "as Alex checkpunishments Steve")
                .contains("[Alex] You do not have permission to use this command."));
    }

    @Test
    void evidenceIsAttachedToTheLatestPunishment() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve");
        // With no punishment there is no row to attach the proof to.
        assertTrue(server.run("evidence add Steve https://proof/1").contains("No punishment history found for Steve"));

        server.run("punish Steve spam", "punish Steve griefing");
        assertTrue(server.run("evidence add Steve https://proof/2")
                .contains("Successfully attached proof to the latest punishment for Steve"));
        // server.query reads the database directly: the later griefing row gets the proof and the
        // earlier spam row stays null.
        assertEquals("https://proof/2", server.query("SELECT proof FROM punishment_history WHERE reason_id = 'griefing'"));
        assertNull(server.query("SELECT proof FROM punishment_history WHERE reason_id = 'spam'"));
        // Without a URL the command only shows its usage.
        assertTrue(server.run("evidence add Steve").contains("Usage: /evidence add <player> <proof_url>"));
    }

    @Test
    void staffNotesAreAddedAndListed() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex");
        assertTrue(server.run("note list Steve").contains("No staff notes found for Steve"));

        assertTrue(server.run("note add Steve was rude here").contains("Note added for Steve"));
        String list = server.run("note list Steve");
        assertTrue(list.contains("Staff Notes for Steve:"));
        // The author is CONSOLE because the command ran without as.
        assertTrue(list.contains("] CONSOLE: was rude here"));
        assertTrue(server.run("note add Nobody hi").contains("Player not found: Nobody"));
        // Alex was never made an operator, so he cannot even list notes.
        assertTrue(server.run("as Alex note list Steve").contains("[Alex] You lack permission to use this command."));
    }
}
