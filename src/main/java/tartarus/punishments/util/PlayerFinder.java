/*
 * Resolves player names. findOfflinePlayerAsync looks a name up off the main thread and passes the
 * result to a callback, and searchPlayers lists online names by prefix.
 */
package tartarus.punishments.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Utility class for finding players (both online and offline)
 */
public class PlayerFinder {

    private final JavaPlugin plugin;

    public PlayerFinder(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Find an offline player asynchronously.
     */
    @SuppressWarnings("deprecation")
    public void findOfflinePlayerAsync(String name, Consumer<OfflinePlayer> callback) {
        // The callback runs on the async task's thread, not the main thread, and receives null
        // when nothing matches.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Player online = Bukkit.getPlayerExact(name);
            if (online != null) {
                callback.accept(online);
                return;
            }

            // Falls back to a case-insensitive scan of known offline players, skipping any who
            // never joined; the first match wins.
            OfflinePlayer offline = Arrays.stream(Bukkit.getOfflinePlayers())
                    .filter(player -> name.equalsIgnoreCase(player.getName()) && player.hasPlayedBefore())
                    .findFirst()
                    .orElse(null);
            callback.accept(offline);
        });
    }

    /**
     * Search for online players by name prefix.
     * 
     * @param query The partial name
     * @return List of matching names
     */
    public List<String> searchPlayers(String query) {
        // Both sides are lowercased, so 'st' matches 'Steve', and an empty query matches every
        // online player.
        String lowerQuery = query.toLowerCase();
        List<String> matches = new ArrayList<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(lowerQuery)) {
                matches.add(player.getName());
            }
        }

        return matches;
    }
}
