/*
 * Handles /prison <player> <duration>. After argument and permission checks it resolves the player
 * by name, refuses players who already hold a prison punishment, and parses the duration text into
 * milliseconds. The record is then written inside a task queued with runSync, which first captures
 * an online player's current position as a return location. It then stores the imprisonment and,
 * if the player is online and a freeze manager exists, teleports them to the configured prison
 * spot and freezes them. Offline players get a record with no return location.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.data.DatabaseManager;
import tartarus.punishments.model.PunishmentType;
import tartarus.punishments.prison.FreezeManager;
import tartarus.punishments.util.DurationParser;
import tartarus.punishments.util.MessagingService;

/**
 * Command handler for manual prison tasks (e.g., /prison <player> <time>).
 * Allows staff to manually imprison a player for a specific duration and
 * teleport them to the configured prison location.
 */
public class PrisonCommand extends TartarusCommand {
    private final DatabaseManager databaseManager;
    /**
     * May be null; when it is, the teleport and freeze step is skipped entirely.
     */
    private final FreezeManager freezeManager;
    /**
     * Source of the prison coordinates, read again at each teleport.
     */
    private final ConfigManager configManager;

    public PrisonCommand(JavaPlugin plugin, DatabaseManager databaseManager,
            FreezeManager freezeManager,
            MessagingService messaging, ConfigManager configManager) {
        super(plugin, messaging);
        this.databaseManager = databaseManager;
        this.freezeManager = freezeManager;
        this.configManager = configManager;
    }

    @Override
    protected boolean execute(CommandSender sender, String[] args) {
        // Argument count is checked before permission, so a sender who gives too few arguments
        // sees the usage line whether or not they hold the permission.
        if (args.length < 2) {
            sendUsage(sender);
            return true;
        }

        if (!checkPermission(sender, "tartarus.punishments.prison")) {
            return true;
        }

        String playerName = args[0];
        String durationStr = args[1];

        playerFinder.findOfflinePlayerAsync(playerName, target -> {
            if (target == null) {
                messaging.sendMessage(sender,
                        Component.text("Player not found: " + playerName, NamedTextColor.RED));
                return;
            }

            // Checked before parsing, so an already imprisoned player is reported even when the
            // duration text is invalid.
            if (databaseManager.isPunished(target.getUniqueId(), PunishmentType.PRISON)) {
                messaging.sendMessage(sender,
                        Component.text("That player is already imprisoned.", NamedTextColor.RED));
                return;
            }

            long durationMillis;
            try {
                // Parse failures arrive as IllegalArgumentException, and its message is shown to
                // the sender as the reason.
                durationMillis = DurationParser.parseDurationMillis(durationStr);
            } catch (IllegalArgumentException ex) {
                messaging.sendMessage(sender,
                        Component.text("Invalid duration: " + ex.getMessage(), NamedTextColor.RED));
                return;
            }

            // runSync queues the write, teleport and freeze as one task on the server's main
            // thread, where Bukkit player and world calls belong.
            runSync(() -> {
                String reason = "Manual prison";
                String banner = sender.getName();

                // Stays null when the target is offline, so the stored record has no place to send
                // the player back to.
                DatabaseManager.ReturnLocation origin = null;
                if (target.isOnline() && target.getPlayer() != null) {
                    Location loc = target.getPlayer().getLocation();
                    // Copies world name, coordinates and facing instead of keeping the Location,
                    // e.g. a player at (100.5, 64, -20) in "world" yields exactly those values.
                    origin = new DatabaseManager.ReturnLocation(
                            loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                            loc.getYaw(), loc.getPitch());
                }

                // Written before the teleport, so the captured origin is the position from before
                // the player was moved.
                databaseManager.imprisonPlayer(target.getUniqueId(), target.getName(), reason, banner, durationMillis,
                        origin);

                if (target.isOnline() && freezeManager != null) {
                    Player online = target.getPlayer();
                    teleportToPrison(online);
                    freezeManager.setFrozen(online, true, true);
                }

                // Echoes the name and duration exactly as typed, not the resolved name or the
                // parsed milliseconds.
                messaging.sendMessage(sender,
                        Component.text(String.format("Imprisoned %s for %s",
                                playerName, durationStr), NamedTextColor.GREEN));
            });
        });
        return true;
    }

    private void sendUsage(CommandSender sender) {
        sendUsage(sender, "/prison <player> <duration>");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            return playerFinder.searchPlayers(args[0]);
        }
        // Fixed sample durations for the second argument; nothing is suggested past it.
        if (args.length == 2) {
            completions.add("10m");
            completions.add("1h");
            completions.add("1d");
            completions.add("perma");
        }
        return completions;
    }

    /**
     * Does nothing when no prison location is configured or its world is not loaded by name,
     * leaving the player in place while the caller still freezes them.
     */
    private void teleportToPrison(Player player) {
        ConfigManager.PrisonLocation loc = configManager.getPrisonLocation();
        if (loc == null)
            return;

        World world = player.getServer().getWorld(loc.world());
        if (world == null)
            return;

        player.teleport(new Location(world, loc.x(), loc.y(), loc.z(), loc.yaw(), loc.pitch()));
    }
}
