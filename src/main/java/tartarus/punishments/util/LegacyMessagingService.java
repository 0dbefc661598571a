package tartarus.punishments.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Fallback messaging implementation for servers that do not run Paper.
 * Legacy chat components are serialized from Adventure messages to preserve colors
 * without depending on Paper-only APIs.
 */
public class LegacyMessagingService implements MessagingService {

    /**
     * Components are flattened to '§' colour codes, because the Bukkit chat, kick and pre-login
     * methods used here take plain strings.
     */
    private final LegacyComponentSerializer legacy = LegacyComponentSerializer.legacySection();

    @Override
    public void sendMessage(CommandSender sender, Component message) {
        sender.sendMessage(legacy.serialize(message));
    }

    @Override
    public void broadcast(Component message) {
        Bukkit.broadcastMessage(legacy.serialize(message));
    }

    @Override
    public void kick(Player player, Component message) {
        player.kickPlayer(legacy.serialize(message));
    }

    /**
     * The pre-login result is always KICK_BANNED, whatever the message.
     */
    @Override
    public void disallow(AsyncPlayerPreLoginEvent event, Component message) {
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, legacy.serialize(message));
    }
}
