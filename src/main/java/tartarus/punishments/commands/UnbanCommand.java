/*
 * Looks up a player who has joined before by name, then either ends their screenshare or lifts
 * their ban, replying to the sender and broadcasting a successful unban to everyone. The
 * screenshare check comes first, so for a player who is both screenshared and banned, one run only
 * ends the screenshare and a second run is needed to lift the ban. Tab completion suggests names
 * of banned players that match the typed prefix.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.listeners.PlayerJoinListener;
import tartarus.punishments.screenshare.ScreenshareManager;
import tartarus.punishments.util.MessagingService;

/**
 * Handles /forgive <player>, removing an active ban for a player who has joined before, or ending
 * the player's screenshare.
 */
public class UnbanCommand implements CommandExecutor, TabCompleter {
    private final PlayerJoinListener banManager;
    private final MessagingService messaging;
    private final ScreenshareManager screenshareManager;

    public UnbanCommand(JavaPlugin plugin, PlayerJoinListener banManager, MessagingService messaging,
            ScreenshareManager screenshareManager) {
        this.banManager = banManager;
        this.messaging = messaging;
        this.screenshareManager = screenshareManager;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Returning true even for missing arguments tells Bukkit the command was handled, so it
        // does not also print the usage text from the plugin description.
        if (args.length < 1) {
            sendUsage(sender);
            return true;
        }

        // Only the first argument is read; any extra words are ignored.
        String playerName = args[0];
        
        // Get player
        // Same name lookup as /punish: case-insensitive, first match, and only players who have
        // played before.
        OfflinePlayer target = Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(p -> playerName.equalsIgnoreCase(p.getName()) && p.hasPlayedBefore())
                .findFirst()
                .orElse(null);

        // Null means no known offline player matched, for example a name that has never joined
        // this server.
        if (target == null) {
            messaging.sendMessage(sender, Component.text("Player not found: " + playerName, NamedTextColor.RED));
            return true;
        }

        // A player in a screenshare is released from it; no ban is involved.
        if (screenshareManager.clearScreenshare(target.getUniqueId())) {
            messaging.sendMessage(sender, Component.text("Ended the screenshare of " + target.getName(), NamedTextColor.GREEN));
            return true;
        }

        // Check if player is actually banned
        if (!banManager.getDatabaseManager().isBanned(target.getUniqueId())) {
            messaging.sendMessage(sender, Component.text("That player is not currently banned!", NamedTextColor.RED));
            return true;
        }

        // Unban player
        try {
            // The sender's name is read for the broadcast; a console sender reports its own name
            // here.
            String unbannerName = sender.getName();
            // If unbanPlayer throws, the catch below runs instead, so the success reply and
            // broadcast go out only after it returns normally.
            banManager.unbanPlayer(target.getUniqueId());

                Component message = Component.text("Forgave " + target.getName(), NamedTextColor.GREEN);
                messaging.sendMessage(sender, message);

                Component broadcastMsg = Component.text(target.getName() + " has been forgiven by " + unbannerName, NamedTextColor.GREEN);
                messaging.broadcast(broadcastMsg);
        } catch (Exception e) {
            // getMessage() can be null, in which case string concatenation shows the text "null".
            messaging.sendMessage(sender, Component.text(
                "An error occurred while unbanning the player: " + e.getMessage(), 
                NamedTextColor.RED));
        }

        // Every path returns true, so Bukkit never shows its own usage message for this command.
        return true;
    }

    private void sendUsage(CommandSender sender) {
        messaging.sendMessage(sender, Component.text("Usage: /forgive <player>", NamedTextColor.RED));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Each banned UUID is matched by scanning every offline player, so the work grows with
        // banned count times known players. The prefix test ignores case: typing "st" offers
        // "Steve".
        if (args.length == 1) {
            // Get all currently banned players and return their names
            return banManager.getBannedPlayers().stream()
                    .map(uuid -> Arrays.stream(Bukkit.getOfflinePlayers())
                            .filter(p -> uuid.equals(p.getUniqueId()) && p.hasPlayedBefore())
                            .findFirst().orElse(null))
                    .filter(player -> player != null && player.getName() != null)
                    .map(OfflinePlayer::getName)
                    .filter(name -> name.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // An empty list, rather than null, stops Bukkit from falling back to suggesting online
        // player names for later arguments.
        return new ArrayList<>();
    }
}
