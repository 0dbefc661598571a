package tartarus.punishments.util;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Adapter for sending components in a way that works on Paper and Spigot.
 */
public interface MessagingService extends AutoCloseable {

    void sendMessage(CommandSender sender, Component message);

    void broadcast(Component message);

    void kick(Player player, Component message);

    void disallow(AsyncPlayerPreLoginEvent event, Component message);

    /**
     * Only implementations that hold resources need to override this, for example the audiences
     * provider.
     */
    @Override
    default void close() {
        // no-op by default
    }
}
