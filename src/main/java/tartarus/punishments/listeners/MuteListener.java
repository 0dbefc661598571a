package tartarus.punishments.listeners;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;
import tartarus.punishments.util.MessagingService;

/**
 * Muted players' chat is not delivered, and they are told why.
 */
public class MuteListener implements Listener {

    private final DatabaseManager databaseManager;
    private final MessagingService messaging;

    public MuteListener(DatabaseManager databaseManager, MessagingService messaging) {
        this.databaseManager = databaseManager;
        this.messaging = messaging;
    }

    /**
     * The chat event fires off the main thread, so the database lookup does not stall the server.
     * An expired mute is cleared by isPunished and no longer blocks.
     */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        if (!databaseManager.isPunished(event.getPlayer().getUniqueId(), PunishmentType.MUTE)) return;
        event.setCancelled(true);
        messaging.sendMessage(event.getPlayer(),
                Component.text("You are muted and cannot chat.", NamedTextColor.RED));
    }
}
