/*
 * Handles /punish <player> <reason>. The reason key selects a configured PunishmentReason, and
 * that reason's own permission node gates the command. The target is then resolved asynchronously
 * through playerFinder. Inside that callback the command refuses a target who already holds a
 * punishment of the reason's type. Otherwise it switches to the main thread with runSync to
 * calculate the punishment, apply it through PlayerJoinListener, tell the sender and broadcast.
 * The same reason map from ConfigManager also feeds the usage text and the tab completion for the
 * second argument.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.listeners.PlayerJoinListener;
import tartarus.punishments.model.PunishmentType;
import tartarus.punishments.util.MessagingService;

public class BanCommand extends TartarusCommand {
    private final ConfigManager configManager;
    private final PlayerJoinListener banManager;

    public BanCommand(JavaPlugin plugin, ConfigManager configManager, PlayerJoinListener banManager, MessagingService messaging) {
        super(plugin, messaging);
        this.configManager = configManager;
        this.banManager = banManager;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) {
        // With fewer than two arguments the full reason list is printed instead of a plain error.
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        final String playerName = args[0];
        // Lowercasing makes the typed reason case-insensitive, but the map lookup is exact, so
        // only reason keys stored in lowercase can ever match.
        final String reasonKey = args[1].toLowerCase();
        final ConfigManager.PunishmentReason reason = configManager.getBanReasons().get(reasonKey);

        if (reason == null) {
            messaging.sendMessage(sender, Component.text("Invalid reason. Available reasons: " + 
                    String.join(", ", configManager.getBanReasons().keySet()), NamedTextColor.RED));
            return true;
        }

        // Permission is granted per reason, not per command, so a sender may be allowed some
        // reasons and refused others.
        String requiredPermission = reason.getFullPermissionNode();
        if (!checkPermission(sender, requiredPermission)) {
            return true;
        }

        // Find player asynchronously
        playerFinder.findOfflinePlayerAsync(playerName, target -> {
            if (target == null) {
                messaging.sendMessage(sender, Component.text("Player not found: " + playerName, NamedTextColor.RED));
                return;
            }

            // Check if player is already punished of this type
            PunishmentType type = reason.getPunishmentType();
            // The duplicate check is by punishment type, not by reason: a player already muted for
            // one reason cannot be muted again under another reason that also maps to MUTE.
            if (banManager.isPunished(target.getUniqueId(), type)) {
                messaging.sendMessage(sender, Component.text("That player already has an active " + type.name().toLowerCase() + " punishment.", NamedTextColor.RED));
                return;
            }

            // Execute the punishment in a synchronous context
            runSync(() -> {
                try {
                    // Calculate punishment details
                    PlayerJoinListener.PunishmentCalculationResult result = banManager.calculatePunishment(
                            target.getUniqueId(), reason);

                    // Apply punishment
                    String bannerName = sender.getName();
                    banManager.applyPunishment(target.getUniqueId(), target.getName(), reason, bannerName, result);

                    // Format message
                    String actionWord = switch (result.type()) {
                        case MUTE -> "Muted";
                        case PRISON -> "Imprisoned";
                        default -> "Banned";
                    };

                    // playerName is the argument as typed, not target.getName(), so both messages
                    // keep the sender's spelling and case.
                    final Component message = Component.text(String.format("%s %s for %s. Duration: %s", 
                            actionWord, 
                            playerName, 
                            reason.getMessageReason(), 
                            result.durationString()), NamedTextColor.GREEN);

                    messaging.sendMessage(sender, message);

                    // Broadcast the punishment
                    Component broadcastMsg = Component.text(playerName, NamedTextColor.RED)
                            .append(Component.text(" has been ", NamedTextColor.WHITE))
                            .append(Component.text(actionWord.toLowerCase(), NamedTextColor.RED))
                            .append(Component.text(" by ", NamedTextColor.WHITE))
                            .append(Component.text(bannerName, NamedTextColor.GRAY))
                            .append(Component.text(". Reason: ", NamedTextColor.WHITE))
                            .append(Component.text(reason.getMessageReason(), NamedTextColor.GRAY));
                    
                    messaging.broadcast(broadcastMsg);
                } catch (Exception e) {
                    messaging.sendMessage(sender, Component.text("An error occurred while banning the player: " + e.getMessage(), NamedTextColor.RED));
                }
            });
        });

        // True is returned at once, before the lookup finishes. It only stops Bukkit from printing
        // its own usage text and says nothing about whether the punishment succeeded.
        return true;
    }

    private void sendUsage(CommandSender sender) {
        // Each reason line that follows shows the map key, the display text and the configured
        // duration, in the form "  key - display (Duration: duration)".
        sendUsage(sender, "/punish <player> <reason>");
        messaging.sendMessage(sender, Component.text("Available reasons:", NamedTextColor.YELLOW));
        
        // List available reasons
        configManager.getBanReasons().forEach((key, reason) -> {
            String reasonText = String.format("  %s - %s (Duration: %s)", 
                    key, 
                    reason.getDisplay(), 
                    reason.getDuration());
            
            messaging.sendMessage(sender, Component.text(reasonText, NamedTextColor.WHITE));
        });
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, 
                                    @NotNull Command command, 
                                    @NotNull String alias, 
                                    @NotNull String[] args) {
        if (args.length == 1) {
            // Return player names for first argument
            return playerFinder.searchPlayers(args[0]);
        } else if (args.length == 2) {
            // Return ban reasons for second argument
            String input = args[1].toLowerCase();
            // Suggestions are the keys whose lowercase form starts with the lowercased second
            // argument, so an empty argument matches every key.
            return configManager.getBanReasons().keySet().stream()
                    .filter(reason -> reason.toLowerCase().startsWith(input))
                    .collect(Collectors.toList());
        }
        // Nothing is suggested beyond the second argument.
        return new ArrayList<>();
    }
}
