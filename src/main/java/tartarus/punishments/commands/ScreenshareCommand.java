/*
 * Checks the screenshare permission and that a name was given, finds that exact player among those
 * online, and hands the sender and target to ScreenshareManager.beginScreenshare. Judging by
 * ForgiveTest, that call freezes the target and refuses a player who is already in a screenshare.
 * Tab completion suggests player names for the first argument only.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.listeners.PlayerJoinListener;
import tartarus.punishments.screenshare.ScreenshareManager;
import tartarus.punishments.util.MessagingService;

/**
 * Handles /screenshare <player>, which freezes an online player for a screenshare check. Leaving
 * during the check is handled by ScreenshareManager.
 */
public class ScreenshareCommand extends TartarusCommand {
    private final ScreenshareManager screenshareManager;

    public ScreenshareCommand(JavaPlugin plugin, ScreenshareManager screenshareManager,
            PlayerJoinListener punishmentManager, MessagingService messaging) {
        super(plugin, messaging);
        this.screenshareManager = screenshareManager;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "tartarus.punishments.screenshare")) {
            return true;
        }
        // With no name there is nobody to look up, so only the usage line is sent.
        if (args.length < 1) {
            sendUsage(sender, "/screenshare <player>");
            return true;
        }

        // Only an online player can be frozen and told the time they have.
        Player target = Bukkit.getPlayerExact(args[0]);
        // getPlayerExact matches the whole name, ignoring case, so a partial name is reported as
        // not found rather than completed.
        if (target == null) {
            messaging.sendMessage(sender,
                    Component.text("Player not found or not online: " + args[0], NamedTextColor.RED));
            return true;
        }
        screenshareManager.beginScreenshare(sender, target);
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        // Any later word gets an empty list, which offers no suggestions.
        if (args.length == 1) {
            return playerFinder.searchPlayers(args[0]);
        }
        return new ArrayList<>();
    }
}
