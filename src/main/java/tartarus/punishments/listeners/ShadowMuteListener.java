/*
 * Checks each chat message against the database and, when the sender is under an active
 * SHADOW_MUTE, narrows who receives it without cancelling the event.
 */
package tartarus.punishments.listeners;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;

/**
 * Shadow-muted players' chat reaches only themselves, so they do not notice the mute.
 */
public class ShadowMuteListener implements Listener {

    private final DatabaseManager databaseManager;

    public ShadowMuteListener(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (!databaseManager.isPunished(event.getPlayer().getUniqueId(), PunishmentType.SHADOW_MUTE)) return;
        // The event goes on, so the sender still sees their own line, as ChatTest checks, while
        // every other player is dropped from the recipients.
        event.getRecipients().removeIf(recipient -> !recipient.equals(event.getPlayer()));
    }
}
