/*
 * Starts a server, bans Steve and mutes Alex through the punish command with the hacking and spam
 * reasons, and adds a note for Alex. It then checks that TartarusAPI.getInstance returns the same
 * records, the ban reasons from config, and the plugin's own DatabaseManager.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tartarus.punishments.api.TartarusAPI;
import tartarus.punishments.model.PunishmentType;

/** Job 20: the API that other plug-ins use. */
class ApiTest {
    @TempDir
    Path dir;

    @Test
    void apiAnswersFromThePluginsDatabaseAndConfig() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex", "punish Steve hacking", "punish Alex spam", "note add Alex keeps spamming");
        TartarusAPI api = TartarusAPI.getInstance();
        UUID steve = TestServer.id("Steve");
        UUID alex = TestServer.id("Alex");

        // The reason comes back as the display name Hacking, not the hacking id the command was
        // given.
        assertEquals("Hacking", api.getActiveBan(steve).reason());
        assertNull(api.getActiveBan(alex));
        assertNotNull(api.getActivePunishment(alex, PunishmentType.MUTE));
        assertNull(api.getActivePunishment(steve, PunishmentType.MUTE));
        assertEquals("keeps spamming", api.getStaffNotes(alex).get(0).content());
        // containsAll lets the config hold more reasons than these four.
        assertTrue(api.getBanReasons().keySet().containsAll(List.of("hacking", "griefing", "spam", "toxicity")));
        assertSame(TestServer.plugin().getDatabaseManager(), api.getDatabaseManager());
    }
}
