/*
 * Refuses any sender that is not a player, then any player without the setprison permission.
 * Otherwise it turns the sender's world, coordinates, yaw and pitch into a
 * ConfigManager.PrisonLocation, hands it to ConfigManager.setPrisonLocation and replies with the
 * world and coordinates.
 */
package tartarus.punishments.commands;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.util.MessagingService;

/**
 * Handles /setprison, which makes the sender's current position the prison location and saves it
 * to config.yml.
 */
public class SetPrisonCommand implements CommandExecutor {
    private final ConfigManager configManager;
    private final MessagingService messaging;

    public SetPrisonCommand(ConfigManager configManager, MessagingService messaging) {
        this.configManager = configManager;
        this.messaging = messaging;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
            @NotNull String[] args) {
        // Only a player stands somewhere, so the console and Discord are refused.
        if (!(sender instanceof Player player)) {
            messaging.sendMessage(sender,
                    Component.text("Only a player in game can set the prison location.", NamedTextColor.RED));
            return true;
        }
        // The permission is checked only after the player test, so the console gets the
        // player-only message instead.
        if (!player.hasPermission("tartarus.punishments.setprison")) {
            messaging.sendMessage(sender,
                    Component.text("You lack permission to use this command.", NamedTextColor.RED));
            return true;
        }

        // Yaw and pitch are stored along with the position, though the reply shows only the world
        // and coordinates.
        Location loc = player.getLocation();
        configManager.setPrisonLocation(new ConfigManager.PrisonLocation(
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch()));
        // %.1f shows one decimal place, so x 10.46 is shown as 10.5 while the stored value keeps
        // its full precision.
        messaging.sendMessage(sender, Component.text(String.format("Prison location set to %s %.1f, %.1f, %.1f",
                loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ()), NamedTextColor.GREEN));
        return true;
    }
}
