/*
 * Implements /evidence add <player> <proof>, which resolves a player by name through the shared
 * player finder and asks the database manager to attach the proof text to that player's most
 * recent punishment record. Permission and argument count are checked before any lookup. Success,
 * an unknown player, or an empty history is reported from inside the lookup callback. Tab
 * completion offers the single subcommand and then player names.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.util.MessagingService;

public class EvidenceCommand extends TartarusCommand {
    /**
     * Used only inside the lookup callback, to update the stored history.
     */
    private final DatabaseManager databaseManager;

    public EvidenceCommand(JavaPlugin plugin, DatabaseManager databaseManager, MessagingService messaging) {
        super(plugin, messaging);
        this.databaseManager = databaseManager;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) {
        if (!checkPermission(sender, "tartarus.punishments.evidence"))
            return true;
        // Two arguments are enough to reach the subcommand check, so "/evidence add bob" passes
        // here and is caught by the stricter count below.
        if (args.length < 2) {
            sendUsage(sender, "/evidence <add> <player> <proof_url>");
            return true;
        }

        String sub = args[0].toLowerCase();
        // Only "add" exists; the subcommand is lowercased first, so "ADD" also matches.
        if (sub.equals("add")) {
            if (args.length < 3) {
                sendUsage(sender, "/evidence add <player> <proof_url>");
                return true;
            }
            String playerName = args[1];
            // Only the third argument is taken as proof, so a URL must contain no spaces; anything
            // after it is ignored.
            String proof = args[2];
            playerFinder.findOfflinePlayerAsync(playerName, target -> {
                if (target == null) {
                    messaging.sendMessage(sender,
                            Component.text("Player not found: " + playerName, NamedTextColor.RED));
                    return;
                }

                // Attaches the proof to the player's latest punishment
                boolean updated = databaseManager.updateLatestHistoryProof(target.getUniqueId(), proof);
                // A false result from the update is reported as missing history, the only failure
                // this command tells apart.
                if (updated) {
                    messaging.sendMessage(sender,
                            Component.text("Successfully attached proof to the latest punishment for "
                                    + target.getName(), NamedTextColor.GREEN));
                } else {
                    messaging.sendMessage(sender,
                            Component.text("No punishment history found for " + target.getName(), NamedTextColor.RED));
                }
            });
        } else {
            sendUsage(sender, "/evidence <add> <player> <proof_url>");
        }
        // Returns true on every path, so the server never prints the registered usage; usage lines
        // are sent explicitly instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias,
            @NotNull String[] args) {
        if (args.length == 1)
            return List.of("add");
        // Player names are suggested only for the second argument of "add"; every later position
        // gets an empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("add")) {
            return playerFinder.searchPlayers(args[1]);
        }
        return new ArrayList<>();
    }
}
