/*
 * Freezes a player for a screenshare check and bans them if they quit before it is cleared.
 * beginScreenshare adds the player to activeScreenshares, records who started it, adds a
 * scoreboard tag and freezes them. clearScreenshare undoes each of these steps. The quit handler
 * also undoes them and then applies the configured 'screensharereject' reason. Because the tag is
 * stored on the player, the constructor can rebuild the in-memory state from any online players
 * that still carry it.
 */
package tartarus.punishments.screenshare;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.listeners.PlayerJoinListener;
import tartarus.punishments.prison.FreezeManager;
import tartarus.punishments.util.DurationParser;
import tartarus.punishments.util.MessagingService;

public class ScreenshareManager implements Listener {

    public static final String SCREENSHARE_TAG = "tartarus_screenshare_active";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final PlayerJoinListener punishmentManager;
    private final FreezeManager freezeManager;
    private final MessagingService messaging;
    /**
     * Holds the players under an active screenshare; initiators maps the same ids to the name
     * recorded as banner if the player quits.
     */
    private final Set<UUID> activeScreenshares = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> initiators = new ConcurrentHashMap<>();

    public ScreenshareManager(JavaPlugin plugin,
                              ConfigManager configManager,
                              PlayerJoinListener punishmentManager,
                              FreezeManager freezeManager,
                              MessagingService messaging) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.punishmentManager = punishmentManager;
        this.freezeManager = freezeManager;
        this.messaging = messaging;
        restoreFromTags();
    }

    public boolean beginScreenshare(CommandSender initiator, Player target) {
        UUID playerId = target.getUniqueId();
        // A second begin for the same player is refused, so the first initiator and freeze stay in
        // place.
        if (activeScreenshares.contains(playerId)) {
            messaging.sendMessage(initiator, Component.text("That player is already in a screenshare.", NamedTextColor.RED));
            return false;
        }

        activeScreenshares.add(playerId);
        initiators.put(playerId, initiator.getName());
        target.addScoreboardTag(SCREENSHARE_TAG);
        freezeManager.setFrozen(target, true, true);

        // The timeout only fills the {minutes} placeholder; no timer is started here.
        String message = formatScreenshareMessage(configManager.getScreenshareMessage(), configManager.getScreenshareTimeoutMinutes());
        messaging.sendMessage(target, Component.text(message, NamedTextColor.YELLOW));
        messaging.sendMessage(initiator, Component.text("Screenshare freeze applied to " + target.getName(), NamedTextColor.GREEN));
        return true;
    }

    /**
     * Removes both entries, and unfreezes and untags the player if they are online. Returns true
     * only when the player was in the active set, so callers can tell a real end from a no-op.
     */
    public boolean clearScreenshare(UUID playerId) {
        initiators.remove(playerId);
        boolean removed = activeScreenshares.remove(playerId);
        Player online = plugin.getServer().getPlayer(playerId);
        if (online != null) {
            freezeManager.setFrozen(online, false);
            online.removeScoreboardTag(SCREENSHARE_TAG);
        }
        return removed;
    }

    public boolean isScreensharing(UUID playerId) {
        return activeScreenshares.contains(playerId);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The tag is checked as well, so a tagged player who is missing from the set still counts
        // as rejecting.
        if (!isScreensharing(player.getUniqueId()) && !player.getScoreboardTags().contains(SCREENSHARE_TAG)) {
            return;
        }

        handleScreenshareReject(player);
    }

    private void handleScreenshareReject(Player player) {
        UUID playerId = player.getUniqueId();
        // Read before the entry is removed below; 'Screenshare' is used as the banner when no
        // initiator name was recorded.
        String banner = initiators.getOrDefault(playerId, "Screenshare");
        // State is cleared before punishing, so the player is no longer screensharing even if the
        // ban step returns early.
        activeScreenshares.remove(playerId);
        initiators.remove(playerId);
        freezeManager.setFrozen(player, false);
        player.removeScoreboardTag(SCREENSHARE_TAG);

        ConfigManager.PunishmentReason reason = configManager.getBanReasons().get("screensharereject");
        if (reason == null) {
            plugin.getLogger().warning("Required ban reason 'screensharereject' is missing from config; cannot apply rejection ban.");
            return;
        }

        long duration;
        try {
            duration = DurationParser.parseDurationMillis(reason.getDuration());
        } catch (IllegalArgumentException ex) {
            plugin.getLogger().warning("Invalid duration for screensharereject: " + ex.getMessage() + " (defaulting to permanent)");
            // Long.MAX_VALUE is passed as the duration for a permanent ban, as the warning states.
            duration = Long.MAX_VALUE;
        }

        punishmentManager.applyPunishment(playerId, player.getName(), reason, banner, duration);
    }

    /**
     * Runs from the constructor. Each online tagged player is re-added and refrozen, with the
     * generic 'Screenshare' name unless a name is already recorded.
     */
    private void restoreFromTags() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getScoreboardTags().contains(SCREENSHARE_TAG)) {
                activeScreenshares.add(player.getUniqueId());
                initiators.putIfAbsent(player.getUniqueId(), "Screenshare");
                freezeManager.setFrozen(player, true, true);
            }
        }
    }

    /**
     * A null or blank template falls back to the built-in sentence. Otherwise every {minutes} is
     * replaced, e.g. 'Join within {minutes}m' with 10 gives 'Join within 10m'.
     */
    private String formatScreenshareMessage(String template, int minutes) {
        if (template == null || template.isBlank()) {
            return "You have " + minutes + " minutes to join VC and do a screenshare check with an admin";
        }
        return template.replace("{minutes}", String.valueOf(minutes));
    }
}
