/*
 * Checks what happens when punished players join. A prisoner whose one-second sentence ran out
 * while offline is sent back to where they stood before prison and is free to move. A player
 * banned after the login check still gets in, has the inventory cleared and is kicked.
 */
package tartarus.punishments;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tartarus.punishments.model.PunishmentType;

/** Job 11: what happens to a prisoner or a banned player who joins. */
class JoinTest {
    @TempDir
    Path dir;

    @Test
    void prisonerWhoseSentenceEndedIsSentBackOnJoin() throws Exception {
        TestServer server = new TestServer(dir).start();
        server.run("op Mod", "join Mod", "move Mod 10 70 10", "as Mod setprison", "join Steve", "move Steve 3 64 3",
                "prison Steve 1s", "quit Steve");
        // 1100 ms is just over the 1s sentence, so it has ended before Steve returns.
        Thread.sleep(1100);

        String join = server.run("join Steve", "move Steve 5 64 5");
        // Steve stood at 3, 64, 3 before the prison teleport, so release puts him back there
        // rather than leaving him at the prison at 10, 70, 10.
        assertTrue(join.contains("Steve was teleported to world 3.0, 64.0, 3.0"));
        assertTrue(join.contains("Steve is at world 5.0, 64.0, 5.0"));
        // Once he is back, the pending release is used up and the imprisonment is gone.
        assertFalse(TestServer.plugin().getDatabaseManager().hasPendingRelease(TestServer.id("Steve")));
        assertFalse(TestServer.plugin().getDatabaseManager().isImprisoned(TestServer.id("Steve")));
    }

    /** Bans Steve after the plug-in's login check, as a ban that lands between login and join. */
    public static class LateBan implements Listener {
        /**
         * MONITOR is the last priority Bukkit calls, and join() waits for the write, so the ban
         * exists before the join step runs.
         */
        @EventHandler(priority = EventPriority.MONITOR)
        public void onLogin(AsyncPlayerPreLoginEvent event) {
            TestServer.plugin().getDatabaseManager().punishPlayer(event.getUniqueId(), event.getName(), "Hacking",
                    "CONSOLE", Long.MAX_VALUE, PunishmentType.BAN, null, null).join();
        }
    }

    @Test
    void bannedPlayerWhoGetsInLosesTheInventoryOnceAndIsKicked() throws Exception {
        TestServer server = new TestServer(dir).start();
        Bukkit.getPluginManager().registerEvents(new LateBan(), TestServer.plugin());

        String join = server.run("join Steve");
        assertTrue(join.contains("Steve joined the game"));
        assertTrue(join.contains("Steve's inventory was cleared"));
        assertTrue(join.contains("Steve was kicked:\n\nYou are banned from this server!"));
        assertTrue(join.contains("Banned by: CONSOLE\nYour inventory has been cleared."));
        // The clearing is recorded in the database, not only carried out.
        assertTrue(TestServer.plugin().getDatabaseManager().hasInventoryBeenCleared(TestServer.id("Steve")));
    }
}
