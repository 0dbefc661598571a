/*
 * Drives the plugin's Discord slash commands through the server runner: punishing, reading a
 * record with its strike counts, completing a reason, checking and forgiving a ban, and
 * imprisoning. The second test enables the plugin while JanusMCD is only loaded and expects the
 * waiting notice. It then enables JanusMCD and expects the deferred registration to succeed and
 * answer a ban check.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.JanusStandIn;
import standin.StandInServer;

/** Job 19: the Discord slash commands and the ban checker through JanusMCD. */
class DiscordTest {
    @TempDir
    Path dir;

    @Test
    void slashCommandsRunThePluginCommands() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("join Steve", "join Alex");

        String punish = server.run("discord punish player=Steve reason=hacking");
        assertTrue(punish.contains("[discord] Banned Steve for Hacking. Duration: perma"));
        // As with the in-game command, Steve is online and is kicked at once.
        assertTrue(punish.contains("Steve was kicked:"));

        String check = server.run("discord checkpunishments player=Steve");
        assertTrue(check.contains("[discord] [embed] Punishment Record for Steve"));
        // One hacking ban is one strike of ten, leaving nine.
        assertTrue(check.contains("[discord] Global Linear System: Strikes: **1/10** | (9 remaining)"));
        assertTrue(check.contains("[discord] Hacking: 1 strikes"));
        assertTrue(server.run("discord checkpunishments player=Nobody").contains("Player **Nobody** has never joined"));

        assertTrue(server.run("discord-complete punish reason h").contains("[discord] choices: hacking"));
        assertTrue(server.run("discord-bancheck Steve").contains("[discord] banned: true"));
        assertTrue(server.run("discord forgive player=Steve").contains("[discord] Forgave Steve"));
        // The check reads the current state, so forgiving turns it from true to false.
        assertTrue(server.run("discord-bancheck Steve").contains("[discord] banned: false"));

        String prison = server.run("discord prison player=Alex duration=10m reason=x");
        assertTrue(prison.contains("[discord] Imprisoned Alex for 10m"));
        // The database must show Alex imprisoned, not only the reply.
        assertTrue(TestServer.plugin().getDatabaseManager().isImprisoned(TestServer.id("Alex")));
    }

    @Test
    void registersWhenJanusEnablesAfterThePlugin() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(dir.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        JanusStandIn janus = new JanusStandIn();
        server.load(janus, "JanusMCD", JanusStandIn.COMMANDS);
        // JanusMCD is loaded but not enabled at this point, so the plugin cannot register yet and
        // must say it is waiting.
        server.enable(server.load(getClass().getClassLoader()));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("Waiting for JanusMCD to load..."));

        server.enable(janus);
        server.run("discord-bancheck Steve");
        String log = out.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Deferred JanusAPI registration successful."));
        assertTrue(log.contains("[discord] banned: false"));
    }
}
