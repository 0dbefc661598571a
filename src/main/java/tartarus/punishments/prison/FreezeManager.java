package tartarus.punishments.prison;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Freezes players in place. The state is carried by scoreboard tags, so it outlives a restart;
 * a manual freeze (prison command, screenshare) also carries the manual tag, which the automatic
 * sweep leaves alone.
 */
public class FreezeManager implements Listener {
    private static final String FROZEN_TAG = "tartarus_prison_frozen";
    private static final String MANUAL_TAG = "tartarus_prison_manual";

    /**
     * The plugin is not needed: the state lives on the players' tags.
     */
    public FreezeManager(JavaPlugin plugin) {
    }

    public void setFrozen(Player player, boolean frozen) {
        setFrozen(player, frozen, false);
    }

    /**
     * Unfreezing removes both tags, whichever kind of freeze it was.
     */
    public void setFrozen(Player player, boolean frozen, boolean manual) {
        if (frozen) {
            player.addScoreboardTag(FROZEN_TAG);
            if (manual) {
                player.addScoreboardTag(MANUAL_TAG);
            }
        } else {
            player.removeScoreboardTag(FROZEN_TAG);
            player.removeScoreboardTag(MANUAL_TAG);
        }
    }

    public boolean isFrozen(Player player) {
        return player.getScoreboardTags().contains(FROZEN_TAG);
    }

    public boolean isManuallyFrozen(Player player) {
        return player.getScoreboardTags().contains(MANUAL_TAG);
    }

    /**
     * A move that changes position is sent back; turning the head is not.
     */
    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null || !isFrozen(event.getPlayer())) {
            return;
        }
        if (event.getFrom().getX() != event.getTo().getX() || event.getFrom().getY() != event.getTo().getY()
                || event.getFrom().getZ() != event.getTo().getZ()) {
            event.setTo(event.getFrom());
        }
    }

    /**
     * Nothing is kept in memory, and the tags stay on the players, so nobody is unfrozen.
     */
    public void cleanup() {
    }
}
