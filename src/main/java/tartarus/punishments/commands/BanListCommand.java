package tartarus.punishments.commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.listeners.PlayerJoinListener;
import tartarus.punishments.util.MessagingService;

/**
 * Handles the /banlist command. This command lists all players who are currently
 * banned from the server. It does not use any arguments.
 */
public class BanListCommand implements TabExecutor {
    private final PlayerJoinListener banManager;
    private final JavaPlugin plugin;
    private final MessagingService messaging;

    public BanListCommand(PlayerJoinListener banManager, JavaPlugin plugin, MessagingService messaging) {
        this.banManager = banManager;
        this.plugin = plugin;
        this.messaging = messaging;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String[] args) {
        // Get the list of banned players and all ban details in a single async call
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<UUID> bannedPlayers = banManager.getBannedPlayers();
            // This map is filled only on the async thread and read only after the handoff to the
            // main-thread task.
            Map<UUID, BanDetails> banDetails = new HashMap<>();
            
            // Pre-fetch all ban details in the async thread
            for (UUID uuid : bannedPlayers) {
                banDetails.put(uuid, new BanDetails(
                    banManager.getBanReason(uuid),
                    banManager.getBanExpiration(uuid)
                ));
            }
            
            // Run the UI operations on the main thread
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (bannedPlayers.isEmpty()) {
                    messaging.sendMessage(sender, Component.text("There are no banned players.", NamedTextColor.YELLOW));
                    return;
                }

                // Get OfflinePlayer objects for all banned players
                List<OfflinePlayer> sortedBans = bannedPlayers.stream()
                        .map(Bukkit::getOfflinePlayer)
                        .sorted(Comparator.comparing(p -> {
                            String name = p.getName();
                            return name != null ? name.toLowerCase() : "";
                        }))
                        .collect(Collectors.toList());

                // Send header
                Component header = Component.text("Banned Players (" + bannedPlayers.size() + "):", NamedTextColor.GOLD);
                messaging.sendMessage(sender, header);

                // Display each banned player with ban info
                for (OfflinePlayer player : sortedBans) {
                    String playerName = player.getName() != null ? player.getName() : "Unknown";
                    // The -1 fallback expiry is in the past, so a missing entry shows as "Expired"
                    // with no reason.
                    BanDetails details = banDetails.getOrDefault(player.getUniqueId(), new BanDetails(null, -1L));
                    String timeLeft = formatTimeLeft(details.expiresAt);
                    
                    // Create clickable component for the banned player
                    Component banEntry = Component.text("- " + playerName, NamedTextColor.RED)
                            .hoverEvent(HoverEvent.showText(Component.text("Click to forgive")))
                            .clickEvent(ClickEvent.runCommand("/forgive " + playerName))
                            .append(Component.text(" - " + timeLeft, NamedTextColor.GRAY));
                    
                    // Add reason if available
                    if (details.reason != null) {
                        banEntry = banEntry.append(Component.text(" - " + details.reason, NamedTextColor.WHITE));
                    }
                    
                    messaging.sendMessage(sender, banEntry);
                }
            });
        });

        return true;
    }
    
    /**
     * expiresAt is in epoch milliseconds, with Long.MAX_VALUE meaning permanent.
     */
    private record BanDetails(String reason, long expiresAt) {}
    
    /**
     * Formats the time remaining until a ban expires in a human-readable format.
     * @param expires The expiration timestamp in milliseconds since epoch, or Long.MAX_VALUE for permanent bans
     * @return A formatted string showing the time remaining, "Permanent" for permanent bans or "Expired"
     */
    private String formatTimeLeft(long expires) {
        if (expires == Long.MAX_VALUE) {
            return "Permanent";
        }
        
        long millisLeft = expires - System.currentTimeMillis();
        
        // Zero or negative remaining time reads as "Expired", even while the entry is still
        // listed.
        if (millisLeft <= 0) {
            return "Expired";
        }
        
        // Seconds are dropped: 90,061,000 ms left gives "1d 1h 1m left", and anything under a
        // minute gives "0m left".
        Duration duration = Duration.ofMillis(millisLeft);
        long days = duration.toDays();
        long hours = duration.toHours() % 24;
        long minutes = duration.toMinutes() % 60;
        
        if (days > 0) {
            return String.format("%dd %dh %dm left", days, hours, minutes);
        } else if (hours > 0) {
            return String.format("%dh %dm left", hours, minutes);
        } else {
            return String.format("%dm left", minutes);
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // No tab completion needed for this command
        return new ArrayList<>();
    }
}
