/*
 * Serves /checkpunishments <player>. After a permission check and an argument check, it resolves
 * the name and builds the report on a CompletableFuture worker thread, so the report's database
 * reads and replies happen off the server's main thread. The report first compares the player's
 * total punishment count with the global linear threshold. It then walks all configured reasons in
 * id order and, for each reason with history, prints the strike count plus fractal step or linear
 * progress. Tab completion offers player names only for the first argument.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.util.MessagingService;

/**
 * Command to check a player's punishment status and history.
 */
public class CheckPunishmentsCommand implements TabExecutor {
    private final DatabaseManager databaseManager;
    private final ConfigManager configManager;
    private final MessagingService messagingService;

    public CheckPunishmentsCommand(DatabaseManager databaseManager, ConfigManager configManager, MessagingService messagingService) {
        this.databaseManager = databaseManager;
        this.configManager = configManager;
        this.messagingService = messagingService;
    }

    /**
     * This suppresses the deprecation warning for Bukkit.getOfflinePlayer(String), which is
     * deprecated because names are not unique identifiers.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("tartarus.punishments.check")) {
            messagingService.sendMessage(sender, Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        if (args.length < 1) {
            messagingService.sendMessage(sender, Component.text("Usage: /" + label + " <player>", NamedTextColor.RED));
            return true;
        }

        String targetName = args[0];
        
        // runAsync without an executor uses the common ForkJoinPool. Looking up an offline player
        // by name can block, which is why it stays off the main thread.
        CompletableFuture.runAsync(() -> {
            // Resolve player
            OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
            
            // getOfflinePlayer(String) returns an object even for names the server has never seen,
            // so this check, not a null test, decides whether the player exists.
            if (!target.hasPlayedBefore() && !target.isOnline()) {
                messagingService.sendMessage(sender, Component.text("Player '" + targetName + "' has never joined the server.", NamedTextColor.RED));
                return;
            }

            UUID targetId = target.getUniqueId();
            // The stored name can be null for such lookups, and then the typed name is shown
            // instead.
            String name = target.getName() != null ? target.getName() : targetName;
            sendPunishmentStatus(sender, name, targetId);
        });

        return true;
    }

    private void sendPunishmentStatus(CommandSender sender, String playerName, UUID playerId) {
        messagingService.sendMessage(sender, Component.text("Punishment Status for " + playerName, NamedTextColor.GOLD));

        // Global strike progression
        ConfigManager.GlobalLinearConfig globalConfig = configManager.getGlobalLinearConfig();
        if (globalConfig.enabled()) {
            int totalCount = databaseManager.getTotalPunishmentCount(playerId);
            int threshold = globalConfig.threshold();
            // Example: with threshold 5 and 3 total punishments, the line shows 3/5 with 2
            // remaining in green. At 4 the remaining 1 turns red. At 7 it shows 7/5, with
            // remaining clamped to 0.
            int remaining = Math.max(0, threshold - totalCount);
            Component globalMsg = Component.text("Global Strikes: ", NamedTextColor.YELLOW)
                    .append(Component.text(totalCount, NamedTextColor.WHITE))
                    .append(Component.text("/", NamedTextColor.GRAY))
                    .append(Component.text(threshold, NamedTextColor.WHITE))
                    .append(Component.text(" (Remaining: " + remaining + ")", remaining <= 1 ? NamedTextColor.RED : NamedTextColor.GREEN));
            messagingService.sendMessage(sender, globalMsg);
        } else {
            messagingService.sendMessage(sender, Component.text("Global Strikes: Disabled", NamedTextColor.GRAY));
        }

        messagingService.sendMessage(sender, Component.text("--- Breakdown by Reason ---", NamedTextColor.GRAY));

        // Check each reason, sorted by id
        boolean foundAny = false;
        // The map's values are copied into a list so they can be sorted. Sorting by id gives a
        // stable order however the map orders its entries.
        List<ConfigManager.PunishmentReason> reasons = new ArrayList<>(configManager.getBanReasons().values());
        reasons.sort(Comparator.comparing(ConfigManager.PunishmentReason::getId));
        for (ConfigManager.PunishmentReason reason : reasons) {
            // This issues one history-count query per configured reason; reasons with zero strikes
            // print nothing.
            int count = databaseManager.getPunishmentHistoryCount(playerId, reason.getId());
            if (count > 0) {
                foundAny = true;
                sendReasonStatus(sender, reason, count);
            }
        }

        // The fallback line appears only when every reason count was zero; the global line above
        // is printed either way.
        if (!foundAny) {
            messagingService.sendMessage(sender, Component.text("No specific punishment history found.", NamedTextColor.GREEN));
        }
    }

    private void sendReasonStatus(CommandSender sender, ConfigManager.PunishmentReason reason, int count) {
        Component header = Component.text("\u2022 ", NamedTextColor.DARK_GRAY)
                .append(Component.text(reason.getDisplay(), NamedTextColor.AQUA))
                .append(Component.text(": ", NamedTextColor.GRAY))
                .append(Component.text(count + " strikes", NamedTextColor.WHITE));
        messagingService.sendMessage(sender, header);

        String mode = reason.getMode();
        // Mode matching ignores case. A reason whose mode is neither fractal nor linear gets only
        // the header line, and so does a fractal reason with no steps.
        if ("fractal".equalsIgnoreCase(mode)) {
            List<ConfigManager.PunishmentStep> steps = reason.getFractalSteps();
            if (steps != null && !steps.isEmpty()) {
                // count is the number of previous punishments, capped at the last step
                int currentStepIndex = Math.min(count, steps.size());
                int maxSteps = steps.size();
                Component stepMsg = Component.text("  Mode: ", NamedTextColor.GRAY)
                        .append(Component.text("Fractal", NamedTextColor.BLUE))
                        .append(Component.text(" | Step: ", NamedTextColor.GRAY))
                        .append(Component.text(currentStepIndex + "/" + maxSteps, NamedTextColor.WHITE));
                if (currentStepIndex < maxSteps) {
                    ConfigManager.PunishmentStep next = steps.get(currentStepIndex);
                    stepMsg = stepMsg.append(Component.text(" | Next: ", NamedTextColor.GRAY))
                            .append(Component.text(next.type().name() + " (" + next.duration() + ")", NamedTextColor.YELLOW));
                } else {
                    stepMsg = stepMsg.append(Component.text(" | Maxed Out", NamedTextColor.RED));
                }
                messagingService.sendMessage(sender, stepMsg);
            }
        } else if ("linear".equalsIgnoreCase(mode)) {
            int threshold = reason.getLinearThreshold();
            // This uses the same clamp and colour rule as the global line, but against this
            // reason's own threshold.
            int remaining = Math.max(0, threshold - count);
            Component linearMsg = Component.text("  Mode: ", NamedTextColor.GRAY)
                    .append(Component.text("Linear", NamedTextColor.BLUE))
                    .append(Component.text(" | Progress: ", NamedTextColor.GRAY))
                    .append(Component.text(count + "/" + threshold, NamedTextColor.WHITE))
                    .append(Component.text(" (Remaining: " + remaining + ")", remaining <= 1 ? NamedTextColor.RED : NamedTextColor.GREEN));
            messagingService.sendMessage(sender, linearMsg);
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            return null; // Returning null lets Bukkit default to online players
        }
        // Later arguments get an immutable empty list, so no suggestions appear.
        return List.of();
    }
}
