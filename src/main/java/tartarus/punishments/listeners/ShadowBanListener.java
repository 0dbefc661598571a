/*
 * Makes play randomly unreliable for players with an active shadow-ban punishment instead of
 * blocking them. A share of block breaks, placements and interactions is cancelled, and occasional
 * horizontal moves are snapped back. Each handler asks the database whether the player is
 * shadow-banned.
 */
package tartarus.punishments.listeners;

import java.util.Random;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;

import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;

public class ShadowBanListener implements Listener {

    private final DatabaseManager databaseManager;
    /**
     * One shared generator; nextDouble returns values in [0, 1), so a test against 0.6 cancels
     * about 60% of events.
     */
    private final Random random = new Random();

    public ShadowBanListener(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    private boolean isShadowBanned(UUID uuid) {
        return databaseManager.isPunished(uuid, PunishmentType.SHADOW_BAN);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isShadowBanned(event.getPlayer().getUniqueId())) return;
        if (random.nextDouble() < 0.6) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isShadowBanned(event.getPlayer().getUniqueId())) return;
        if (random.nextDouble() < 0.6) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!isShadowBanned(event.getPlayer().getUniqueId())) return;
        if (random.nextDouble() < 0.4) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        // Moves that change only height or view direction return before the database lookup, so
        // jumps and looking around are never reverted.
        if (event.getFrom().getX() == event.getTo().getX() && event.getFrom().getZ() == event.getTo().getZ()) {
            return;
        }
        if (!isShadowBanned(event.getPlayer().getUniqueId())) return;
        // Roughly 1 in 20 horizontal moves is reset to where it started.
        if (random.nextDouble() < 0.05) {
            // Randomly revert movement to simulate shadow ban
            event.setTo(event.getFrom());
        }
    }
}
