/*
 * Enforces stored punishments when players connect, and decides and applies new ones. On
 * pre-login, a player ban is checked first and an IP ban second, and either one rejects the login
 * with a formatted message. On join, the record loads asynchronously and the work then moves to
 * the main thread to jail, release, or wipe the inventory and kick. calculatePunishment picks a
 * type and duration from the player's total or per-reason history, and applyPunishment writes
 * history and then the mute, prison or ban. A repeating asynchronous task purges expired rows and,
 * when any were removed, schedules a main-thread sweep that releases prisoners and unfreezes
 * players.
 */
package tartarus.punishments.listeners;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;
import tartarus.punishments.prison.FreezeManager;
import tartarus.punishments.util.BanMessageFormatter;
import tartarus.punishments.util.DurationParser;
import tartarus.punishments.util.MessagingService;
import tartarus.punishments.utils.SchedulerUtils;

public class PlayerJoinListener implements Listener {

    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;
    private final JavaPlugin plugin;
    private final MessagingService messaging;
    private final BanMessageFormatter banMessageFormatter;
	/**
	 * The join, unban and sweep paths test this for null before use.
	 */
	private final FreezeManager freezeManager;

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Each constructed instance schedules its own repeating cleanup timer, so the first run comes
     * one period after construction.
     */
    public PlayerJoinListener(ConfigManager configManager, DatabaseManager databaseManager, JavaPlugin plugin,
            MessagingService messaging, BanMessageFormatter banMessageFormatter,
			FreezeManager freezeManager) {
        this.configManager = configManager;
        this.databaseManager = databaseManager;
        this.plugin = plugin;
        this.messaging = messaging;
        this.banMessageFormatter = banMessageFormatter;
		this.freezeManager = freezeManager;
        // Periodic cleanup of expired punishments (every 5 minutes)
        SchedulerUtils.runTaskTimerAsynchronously(plugin, () -> {
            // This runs off the main thread, so only database work happens here.
            int cleaned = databaseManager.cleanupExpiredPunishments();
            if (cleaned > 0) {
                plugin.getLogger().info("Cleaned up " + cleaned + " expired punishments");
                // Teleports and freeze changes must happen on the main thread; the sweep is
                // scheduled only when at least one row was removed.
                SchedulerUtils.runTask(plugin, this::cleanupExpiredStates);
            }
        }, 6000L, 6000L); // 5 minutes in ticks
    }

    /**
     * Runs at MONITOR priority on the async pre-login thread, so the database calls block here
     * directly. The last-seen IP is recorded before the ban check, so applyPunishment can still
     * find an address for this account when the player is offline later.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // The address may be null; then both the IP recording and the IP ban check are skipped.
        String ip = event.getAddress() != null ? event.getAddress().getHostAddress() : null;
        if (ip != null) {
            databaseManager.recordLastSeenIp(event.getUniqueId(), ip);
        }

        // A UUID ban takes precedence and returns early, so only one disallow message is ever set.
        DatabaseManager.PunishmentRecord record = databaseManager.getPunishmentRecord(event.getUniqueId(), PunishmentType.BAN);
        if (record != null) {
            String duration = formatDuration(record.expiresAt());
            // Prefers the name stored with the ban and falls back to the name the client sent.
            Component message = banMessageFormatter.buildBanMessage(
                    record.playerName() != null ? record.playerName() : event.getName(),
                    record.reason(),
                    duration,
                    record.bannerName(),
                    record.inventoryCleared()
            );
            messaging.disallow(event, message);
            return;
        }

        if (ip != null) {
            DatabaseManager.IpBanRecord ipRecord = databaseManager.getIpBanRecord(ip);
            if (ipRecord != null) {
                String duration = formatDuration(ipRecord.expiresAt());
                // IP ban records carry no player name or inventory flag, so the connecting name
                // and false are used.
                Component message = banMessageFormatter.buildBanMessage(event.getName(), ipRecord.reason(), duration, ipRecord.bannerName(), false);
                messaging.disallow(event, message);
            }
        }
    }

    /**
     * Runs at HIGHEST priority; the record lookup finishes off the main thread, and every change
     * to the player is scheduled back onto it.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        
        // Load player data asynchronously
        databaseManager.getPunishmentRecordAsync(playerId).thenAccept(record -> {
            // A null record ends handling; nothing is enforced.
            if (record == null) return;
            
            // Process punishment logic
            SchedulerUtils.runTask(plugin, () -> {
                // The player may have left while the lookup ran, so an offline Player is not
                // touched.
                if (!player.isOnline()) return;
                
                if (record.punishmentType() == PunishmentType.PRISON) {
                    // Long.MAX_VALUE marks a permanent sentence, which never counts as expired; an
                    // expiresAt 1000 ms in the past counts as expired.
                    boolean expired = record.expiresAt() != Long.MAX_VALUE
                            && record.expiresAt() <= System.currentTimeMillis();
                    // An active sentence re-jails and refreezes the player on every join. A
                    // pending or expired one is released instead: the player is moved back,
                    // unfrozen, the row is deleted and the freeze tags are stripped.
                    if (!record.pendingRelease() && !expired) {
                        teleportToPrison(player);
                        if (freezeManager != null) {
                            freezeManager.setFrozen(player, true);
                        }
                    } else {
                        returnPlayerToOrigin(player, record.returnLocation());
                        if (freezeManager != null) {
                            freezeManager.setFrozen(player, false);
                        }
                        databaseManager.clearPunishment(playerId);
                        clearFreezeTags(player);
                    }
                    // Prison records never reach the ban inventory check below.
                    return;
                }

                // A ban not yet flagged inventoryCleared may still owe its inventory wipe.
                if (record.punishmentType() == PunishmentType.BAN && !record.inventoryCleared()) {
                    // Matches the configured reason by substring: the first reason whose display
                    // text appears in the stored reason string wins, and with several matches the
                    // map's iteration order decides.
                    ConfigManager.PunishmentReason banReason = configManager.getBanReasons().values().stream()
                            .filter(r -> record.reason().contains(r.getDisplay()))
                            .findFirst()
                            .orElse(null);
                    if (banReason != null && banReason.shouldClearInventory()) {
                        // Clear inventory and kick
                        player.getInventory().clear();
                        player.updateInventory();
                        // Sets the flag tested above, so later joins skip the wipe.
                        databaseManager.setInventoryClearedAsync(playerId);
                        // Passes true so the message reports the inventory as cleared.
                        messaging.kick(player, banMessageFormatter
                                .buildBanMessage(
                                        record.playerName() != null ? record.playerName() : player.getName(),
                                        record.reason(),
                                        formatDuration(record.expiresAt()),
                                        record.bannerName(),
                                        true
                                ));
                    }
                }
            });
        });
    }

    /**
     * durationString keeps the raw configured text, such as "perma", for display next to its
     * parsed milliseconds.
     */
    public record PunishmentCalculationResult(PunishmentType type, long duration, String durationString) {}

    /**
     * Escalation is decided in a fixed order: the global linear rule over all history first, then
     * the reason's own mode, then the reason's default. The +1 counts the offence being judged, so
     * with threshold 3 and 2 prior records, 2 + 1 = 3 triggers the global action.
     */
    public PunishmentCalculationResult calculatePunishment(UUID playerId, ConfigManager.PunishmentReason reason) {
        // Check global linear config first
        ConfigManager.GlobalLinearConfig globalConfig = configManager.getGlobalLinearConfig();
        if (globalConfig.enabled()) {
            int totalHistory = databaseManager.getTotalPunishmentCount(playerId);
            if ((totalHistory + 1) >= globalConfig.threshold()) {
                long duration = DurationParser.parseDurationMillis(globalConfig.duration());
                return new PunishmentCalculationResult(globalConfig.action(), duration, globalConfig.duration());
            }
        }

        String mode = reason.getMode();
        // History is counted per reason id here, unlike the global check, which counts every
        // punishment.
        int historyCount = databaseManager.getPunishmentHistoryCount(playerId, reason.getId());
        
        if ("fractal".equalsIgnoreCase(mode)) {
            var steps = reason.getFractalSteps();
            // A missing or empty step list falls through to the default.
            if (steps != null && !steps.isEmpty()) {
                // Clamps to the last step, so repeat offenders stay on the final one; with 3
                // steps, 5 prior offences select index 2 and 0 prior offences select index 0.
                int index = Math.min(historyCount, steps.size() - 1);
                var step = steps.get(index);
                long duration = DurationParser.parseDurationMillis(step.duration());
                return new PunishmentCalculationResult(step.type(), duration, step.duration());
            }
        } else if ("linear".equalsIgnoreCase(mode)) {
            // Below the threshold, linear mode falls through to the default; with threshold 3 and
            // 1 prior record, 1 + 1 = 2 is short, so the default applies.
            if ((historyCount + 1) >= reason.getLinearThreshold()) {
                long duration = DurationParser.parseDurationMillis(reason.getLinearDuration());
                return new PunishmentCalculationResult(reason.getLinearAction(), duration, reason.getLinearDuration());
            }
        }

        // Default behavior
        long duration = DurationParser.parseDurationMillis(reason.getDuration());
        return new PunishmentCalculationResult(reason.getPunishmentType(), duration, reason.getDuration());
    }

    /**
     * History is written before the punishment itself, so the next calculatePunishment counts this
     * offence. Only MUTE and PRISON have their own branches; any other type is written as a BAN
     * together with an IP ban.
     */
    public void applyPunishment(UUID playerId, String playerName, ConfigManager.PunishmentReason reason, String bannerName, PunishmentCalculationResult result) {
        PunishmentType type = result.type();
        long duration = result.duration();
        
        // Save to history
        databaseManager.addPunishmentHistory(playerId, reason.getId(), type, duration);

        switch (type) {
            case MUTE -> {
                databaseManager.mutePlayer(playerId, playerName, reason.getMessageReason(), bannerName, duration);
            }
            case PRISON -> {
                // A return location is captured only for an online player; an offline one is
                // stored with a null origin, and on release returnPlayerToOrigin then only clears
                // tags.
                Player online = plugin.getServer().getPlayer(playerId);
                DatabaseManager.ReturnLocation origin = null;
                if (online != null) {
                    Location loc = online.getLocation();
                    origin = new DatabaseManager.ReturnLocation(
                            loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                            loc.getYaw(), loc.getPitch()
                    );
                }
                databaseManager.imprisonPlayer(playerId, playerName, reason.getMessageReason(), bannerName, duration, origin);
                if (online != null) {
                    teleportToPrison(online);
                    freezeManager.setFrozen(online, true);
                }
            }
            default -> {
                Player online = plugin.getServer().getPlayer(playerId);
                // Prefers the live connection's address; for offline players it uses the IP
                // recorded at their last pre-login, which may be null.
                String bannedIp;
                if (online != null && online.getAddress() != null) {
                    bannedIp = online.getAddress().getAddress().getHostAddress();
                } else {
                    bannedIp = databaseManager.getLastSeenIp(playerId);
                }

                // Waited for, so that the row exists before setInventoryCleared flags it below.
                databaseManager.punishPlayer(playerId, playerName, reason.getMessageReason(), bannerName, duration, PunishmentType.BAN, null, bannedIp).join();
                // The IP ban is tied to the player's UUID and is skipped when no address is known.
                if (bannedIp != null) {
                    databaseManager.ipBan(bannedIp, reason.getMessageReason(), bannerName, duration, playerId);
                }
                if (online != null) {
                    if (reason.shouldClearInventory()) {
                        online.getInventory().clear();
                        online.updateInventory();
                        // Marks the wipe as done so onPlayerJoin does not repeat it.
                        databaseManager.setInventoryCleared(playerId);
                    }
                    // The configured text "perma", in any case, is shown as Permanent; other
                    // duration strings are shown as written.
                    Component kickMessage = banMessageFormatter.buildBanMessage(
                            playerName,
                            reason.getMessageReason(),
                            result.durationString().equalsIgnoreCase("perma") ? "Permanent" : result.durationString(),
                            bannerName,
                            reason.shouldClearInventory()
                    );
                    messaging.kick(online, kickMessage);
                }
            }
        }
    }
    
    // Applies the reason's configured punishment type with the given duration
    public void applyPunishment(UUID playerId, String playerName, ConfigManager.PunishmentReason reason, String bannerName, long duration) {
          // Skips calculatePunishment: the type comes from the reason, the duration from the
          // caller, and durationString from the reason's configured text, which the ban kick
          // message shows even when it differs from duration.
          PunishmentCalculationResult result = new PunishmentCalculationResult(reason.getPunishmentType(), duration, reason.getDuration());
          applyPunishment(playerId, playerName, reason, bannerName, result);
    }

    /**
     * Looks the record up without a type filter. Prisoners are released at once when online, or
     * marked for release when offline. Any other record is unbanned in the database, and its
     * stored IP ban, if any, is lifted.
     */
    public void unbanPlayer(UUID playerId) {
        DatabaseManager.PunishmentRecord record = databaseManager.getPunishmentRecord(playerId);
        if (record != null && record.punishmentType() == PunishmentType.PRISON) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                returnPlayerToOrigin(player, record.returnLocation());
                if (freezeManager != null && freezeManager.isFrozen(player)) {
                    freezeManager.setFrozen(player, false);
                }
                clearFreezeTags(player);
                databaseManager.clearPunishment(playerId);
            } else {
                // An offline prisoner can't be teleported now; onPlayerJoin or
                // cleanupExpiredStates finishes the release when it sees pendingRelease.
                databaseManager.markPendingRelease(playerId);
            }
        } else {
            databaseManager.unbanPlayer(playerId);
            if (record != null && record.bannedIp() != null) {
                databaseManager.clearIpBan(record.bannedIp());
            }
        }
    }

    public List<UUID> getBannedPlayers() {
        return databaseManager.getBannedPlayers();
    }

    public String getBanReason(UUID playerId) {
        return databaseManager.getBanReason(playerId);
    }

    public long getBanExpiration(UUID playerId) {
        return databaseManager.getBanExpiration(playerId);
    }

    public boolean isPunished(UUID playerId, PunishmentType type) {
        return databaseManager.isPunished(playerId, type);
    }

    /**
     * Runs the same purge as the timer, but without the follow-up main-thread sweep.
     */
    public int cleanupExpiredBans() {
        return databaseManager.cleanupExpiredPunishments();
    }

    /**
     * Turns an absolute expiry into time left, rounding down at each unit. For example, 90061000
     * ms left becomes 90061 s, 1501 min, 25 h and 1 d, shown as "1d 1h 1m". Less than one minute
     * left shows "0m".
     */
    private String formatDuration(long expiresAt) {
        if (expiresAt == Long.MAX_VALUE) {
            return "Permanent";
        }

        long currentTime = System.currentTimeMillis();
        long millisLeft = expiresAt - currentTime;
        plugin.getLogger().info(String.format("formatDuration: expiresAt=%d, currentTime=%d, millisLeft=%d", expiresAt, currentTime, millisLeft));
        // A remainder of zero or less shows "Expired", which can appear before cleanup removes the
        // row.
        if (millisLeft <= 0) {
            return "Expired";
        }

        long seconds = millisLeft / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h " + (minutes % 60) + "m";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else {
		return minutes + "m";
        }
    }

    /**
     * Main-thread sweep over online players. Prisoners whose sentence expired, or who were marked
     * for release, are returned and cleared. Otherwise, an automatic freeze left on a player who
     * is no longer imprisoned is lifted, and manual freezes are left alone.
     */
    private void cleanupExpiredStates() {
        plugin.getServer().getOnlinePlayers().forEach(player -> {
            UUID id = player.getUniqueId();
            DatabaseManager.PunishmentRecord record = databaseManager.getPunishmentRecord(id);
            boolean expired = record != null
                    && record.expiresAt() != Long.MAX_VALUE
                    && record.expiresAt() <= System.currentTimeMillis();
            if (record != null && record.punishmentType() == PunishmentType.PRISON && (record.pendingRelease() || expired)) {
                returnPlayerToOrigin(player, record.returnLocation());
                if (freezeManager != null && freezeManager.isFrozen(player)) {
                    freezeManager.setFrozen(player, false);
                }
                clearFreezeTags(player);
                databaseManager.clearPunishment(id);
                // A released prisoner skips the freeze check below, since the freeze was already
                // handled.
                return;
            }
            // This also covers a prison row that is already gone, where no record exists to
            // trigger the release branch; only non-manual freezes are lifted.
            if (!databaseManager.isImprisoned(id) && freezeManager != null && freezeManager.isFrozen(player) && !freezeManager.isManuallyFrozen(player)) {
                freezeManager.setFrozen(player, false);
            }
        });
    }

    /**
     * Does nothing when no prison location is configured or its world isn't loaded, and logs the
     * missing world; callers still freeze the player where they stand.
     */
    private void teleportToPrison(Player player) {
        ConfigManager.PrisonLocation loc = configManager.getPrisonLocation();
        if (loc == null) {
            return;
        }
        World world = plugin.getServer().getWorld(loc.world());
        if (world == null) {
            plugin.getLogger().warning("Prison world not found: " + loc.world());
            return;
        }
        player.teleport(new Location(world, loc.x(), loc.y(), loc.z(), loc.yaw(), loc.pitch()));
    }

    /**
     * Scoreboard tags are cleared on every path; when no origin is stored or its world is missing,
     * the player stays where they are.
     */
    private void returnPlayerToOrigin(Player player, DatabaseManager.ReturnLocation origin) {
        if (origin == null) {
            clearFreezeTags(player);
            return;
        }
        World world = plugin.getServer().getWorld(origin.world());
        if (world == null) {
            clearFreezeTags(player);
            return;
        }
        player.teleport(new Location(world, origin.x(), origin.y(), origin.z(), origin.yaw(), origin.pitch()));
        clearFreezeTags(player);
    }

    /**
     * Removes both the automatic and the manual prison tags, whichever are present.
     */
    private void clearFreezeTags(Player player) {
        player.removeScoreboardTag("tartarus_prison_frozen");
        player.removeScoreboardTag("tartarus_prison_manual");
    }

}
