/*
 * Sends Adventure components to chat and broadcasts through BukkitAudiences. Kicks and pre-login
 * denials pass the component straight to the server's own component-taking methods.
 */
package tartarus.punishments.util;

import net.kyori.adventure.platform.bukkit.BukkitAudiences;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class AdventureMessagingService implements MessagingService {

    private final BukkitAudiences audiences;

    public AdventureMessagingService(JavaPlugin plugin) {
        // Created once per service instance; close() releases it.
        this.audiences = BukkitAudiences.create(plugin);
    }

    @Override
    public void sendMessage(CommandSender sender, Component message) {
        audiences.sender(sender).sendMessage(message);
    }

    @Override
    public void broadcast(Component message) {
        audiences.all().sendMessage(message);
    }

    @Override
    public void kick(Player player, Component message) {
        player.kick(message);
    }

    @Override
    public void disallow(AsyncPlayerPreLoginEvent event, Component message) {
        // KICK_BANNED is the result used for every denial routed through this method.
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, message);
    }

    @Override
    public void close() {
        audiences.close();
    }
}
