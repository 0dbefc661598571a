/*
 * Registers the plugin's moderation commands with the JanusMCD API so remote callers can run them,
 * and registers a ban checker backed by the database manager's cached ban lookup. register guards
 * itself with the registered flag. When the JanusMCD plugin is present but its JanusAPI service is
 * not yet in the services manager, it schedules itself to retry, and onPluginEnable calls it again
 * when JanusMCD enables. Most command handlers defer the reply, copy their options into an
 * argument array and run the matching Bukkit command with a DiscordCommandSender, so that
 * command's own messages become the replies. checkpunishments instead builds an embed itself on an
 * async task from configuration and database counts.
 */
package tartarus.punishments.integration;

import com.janusMCD.janusmcd.api.JanusAPI;
import com.janusMCD.janusmcd.api.JanusCommand;
import com.janusMCD.janusmcd.api.JanusCommandOption;
import com.janusMCD.janusmcd.api.JanusEmbed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;

import tartarus.punishments.Punishments;
import tartarus.punishments.config.ConfigManager;
import tartarus.punishments.util.PlayerFinder;
import tartarus.punishments.utils.SchedulerUtils;

public class JanusIntegration implements Listener {
    private final Punishments plugin;
    private final PlayerFinder playerFinder;
    /**
     * Set only after every command and the ban checker are registered, so a later call from the
     * retry or from the enable event returns at once instead of registering everything twice.
     */
    private boolean registered = false;

    public JanusIntegration(Punishments plugin) {
        this.plugin = plugin;
        this.playerFinder = new PlayerFinder(plugin);
    }

    /**
     * Returns true when nothing is left to do: already registered, JanusMCD absent, or
     * registration finished; returns false only after scheduling a retry.
     */
    public boolean register() {
        if (registered)
            return true;

        // Without JanusMCD installed the integration stays off, and returning true here means no
        // retry is scheduled.
        if (Bukkit.getPluginManager().getPlugin("JanusMCD") == null) {
            plugin.getLogger().info("JanusMCD not found. Discord commands disabled.");
            return true;
        }

        var provider = Bukkit.getServicesManager().getRegistration(JanusAPI.class);
        if (provider == null) {
            plugin.getLogger().warning("JanusAPI service not registered yet. Retrying in 5 seconds...");
            // 100 ticks is 5 seconds at 20 ticks per second; each failed attempt schedules exactly
            // one more, so retries repeat every 5 seconds while the service is missing.
            Bukkit.getScheduler().runTaskLater(plugin, this::register, 100L);
            return false;
        }
        JanusAPI api = provider.getProvider();

        plugin.getLogger().info("JanusAPI provider obtained. Registering specific commands...");

        // -- PUNISH --
        api.registerCommand(
                JanusCommand.builder("punish", "Punish a player")
                        .setRequiredPermission("BAN_MEMBERS")
                        .addOption("player", "Player to punish", true, true, JanusCommandOption.JanusOptionType.STRING)
                        .addOption("reason", "Reason", true, true, JanusCommandOption.JanusOptionType.STRING)
                        .build(),
                instruction -> {
                    // The interaction is deferred before the command runs; the command's messages
                    // then reach it through the sender's reply calls.
                    instruction.defer(true);
                    String playerName = (String) instruction.getOption("player");
                    String reason = (String) instruction.getOption("reason");
                    // The reason stays one array element even if it contains spaces, whereas
                    // arguments typed in chat would be split on spaces.
                    String[] args = { playerName, reason };
                    DiscordCommandSender sender = new DiscordCommandSender(instruction, plugin);
                    // Running the command through execute with the adapter sender means its
                    // permission checks see the sender's always-true answers; only the required
                    // remote permission gates access.
                    plugin.getCommand("punish").execute(sender, "punish", args);
                },
                autocomplete -> {
                    String focus = autocomplete.getFocusedOptionName();
                    if ("player".equals(focus)) {
                        String current = (String) autocomplete.getOption("player");
                        // The option is null while the field is still empty, so an empty query
                        // goes to the player search instead.
                        autocomplete.replyChoices(playerFinder.searchPlayers(current != null ? current : ""));
                    } else if ("reason".equals(focus)) {
                        String current = (String) autocomplete.getOption("reason");
                        // Reason keys match by case-insensitive prefix; for example, typing "Ha"
                        // matches a key "hacking".
                        String query = current != null ? current.toLowerCase() : "";
                        List<String> reasons = plugin.getConfigManager().getBanReasons().keySet().stream()
                                .filter(r -> r.toLowerCase().startsWith(query))
                                .collect(Collectors.toList());
                        autocomplete.replyChoices(reasons);
                    }
                });

        // -- PRISON --
        api.registerCommand(
                JanusCommand.builder("prison", "Imprison a player")
                        .setRequiredPermission("MODERATE_MEMBERS")
                        .addOption("player", "Player to imprison", true, true, JanusCommandOption.JanusOptionType.STRING)
                        .addOption("duration", "Duration", true, JanusCommandOption.JanusOptionType.STRING)
                        .addOption("reason", "Reason", true, JanusCommandOption.JanusOptionType.STRING)
                        .build(),
                instruction -> {
                    instruction.defer(true);
                    String playerName = (String) instruction.getOption("player");
                    String reason = (String) instruction.getOption("reason");
                    String duration = (String) instruction.getOption("duration");
                    // The prison command receives player, duration and reason in that order; the
                    // duration text is passed on as typed, without parsing here.
                    String[] args = { playerName, duration, reason };
                    DiscordCommandSender sender = new DiscordCommandSender(instruction, plugin);
                    plugin.getCommand("prison").execute(sender, "prison", args);
                },
                autocomplete -> {
                    String focus = autocomplete.getFocusedOptionName();
                    if ("player".equals(focus)) {
                        String current = (String) autocomplete.getOption("player");
                        autocomplete.replyChoices(playerFinder.searchPlayers(current != null ? current : ""));
                    }
                });

        // -- FORGIVE --
        api.registerCommand(
                JanusCommand.builder("forgive", "Unban/Unmute a player")
                        .setRequiredPermission("BAN_MEMBERS")
                        .addOption("player", "Player to forgive", true, true, JanusCommandOption.JanusOptionType.STRING)
                        .build(),
                instruction -> {
                    instruction.defer(true);
                    String playerName = (String) instruction.getOption("player");
                    String[] args = { playerName };
                    DiscordCommandSender sender = new DiscordCommandSender(instruction, plugin);
                    plugin.getCommand("forgive").execute(sender, "forgive", args);
                },
                autocomplete -> {
                    String focus = autocomplete.getFocusedOptionName();
                    if ("player".equals(focus)) {
                        String current = (String) autocomplete.getOption("player");
                        // Suggestions come from the banned-player search rather than the general
                        // player search used by the other commands.
                        autocomplete.replyChoices(
                                plugin.getDatabaseManager().searchBannedPlayers(current != null ? current : ""));
                    }
                });

        // -- SCREENSHARE --
        api.registerCommand(
                JanusCommand.builder("screenshare", "Freeze a player for screenshare")
                        .setRequiredPermission("MODERATE_MEMBERS")
                        .addOption("player", "Player to freeze", true, true, JanusCommandOption.JanusOptionType.STRING)
                        .build(),
                instruction -> {
                    instruction.defer(true);
                    String playerName = (String) instruction.getOption("player");
                    String[] args = { playerName };
                    DiscordCommandSender sender = new DiscordCommandSender(instruction, plugin);
                    plugin.getCommand("screenshare").execute(sender, "screenshare", args);
                },
                autocomplete -> {
                    String focus = autocomplete.getFocusedOptionName();
                    if ("player".equals(focus)) {
                        String current = (String) autocomplete.getOption("player");
                        autocomplete.replyChoices(playerFinder.searchPlayers(current != null ? current : ""));
                    }
                });

        // -- BANLIST --
        api.registerCommand(
                JanusCommand.builder("banlist", "Check active bans")
                        .setRequiredPermission("BAN_MEMBERS")
                        .addOption("player", "Filter by player (optional)", false, true,
                                JanusCommandOption.JanusOptionType.STRING)
                        .build(),
                instruction -> {
                    instruction.defer(true);
                    String playerName = (String) instruction.getOption("player");
                    // A missing optional filter becomes an empty argument array rather than an
                    // array holding null.
                    String[] args = playerName == null ? new String[0] : new String[] { playerName };
                    DiscordCommandSender sender = new DiscordCommandSender(instruction, plugin);
                    plugin.getCommand("banlist").execute(sender, "banlist", args);
                },
                autocomplete -> {
                    if ("player".equals(autocomplete.getFocusedOptionName())) {
                        String current = (String) autocomplete.getOption("player");
                        autocomplete.replyChoices(playerFinder.searchPlayers(current != null ? current : ""));
                    }
                });

        // -- CHECKPUNISHMENTS --
        api.registerCommand(
                JanusCommand.builder("checkpunishments", "Check a player's punishment status")
                        .setRequiredPermission("MODERATE_MEMBERS")
                        .addOption("player", "Player to check", true, true, JanusCommandOption.JanusOptionType.STRING)
                        .build(),
                instruction -> {
                    instruction.defer(true);
                    String playerName = (String) instruction.getOption("player");
                    // Everything below runs on an async task, so the name lookup in
                    // getOfflinePlayer and the database counts happen off the server thread, and
                    // the reply is sent from that task.
                    SchedulerUtils.runTaskAsynchronously(plugin, () -> {
                        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);
                        // A name that has never joined and is not online gets a text reply and no
                        // embed.
                        if (!target.hasPlayedBefore() && !target.isOnline()) {
                            instruction.reply("❌ Player **" + playerName + "** has never joined the server.");
                            return;
                        }
                        UUID targetId = target.getUniqueId();
                        // getName can return null for a profile the server has not seen, so the
                        // typed name is used in the title instead.
                        String resolvedName = target.getName() != null ? target.getName() : playerName;
                        JanusEmbed embed = new JanusEmbed();
                        embed.setTitle("Punishment Record for " + resolvedName);
                        embed.setColor(0xFFFF5555); // Reddish

                        // Check Global Linear
                        var globalConfig = plugin.getConfigManager().getGlobalLinearConfig();
                        // Example: threshold 3 with 2 punishments in total shows Strikes 2/3 with
                        // 1 remaining and gets the warning prefix; 5 in total shows remaining 0
                        // because Math.max clamps it.
                        if (globalConfig.enabled()) {
                            int totalCount = plugin.getDatabaseManager().getTotalPunishmentCount(targetId);
                            int threshold = globalConfig.threshold();
                            int remaining = Math.max(0, threshold - totalCount);
                            String status = String.format("Strikes: **%d/%d**\n(%d remaining)", totalCount, threshold,
                                    remaining);
                            if (remaining <= 1) {
                                status = "⚠️ " + status;
                            }
                            embed.addField("Global Linear System", status, false);
                        }
                        boolean foundAny = false;
                        List<ConfigManager.PunishmentReason> reasons = new ArrayList<>(
                                plugin.getConfigManager().getBanReasons().values());
                        // Sorting by id gives the embed fields a stable order whatever the
                        // iteration order of the configured reasons map.
                        reasons.sort(Comparator.comparing(ConfigManager.PunishmentReason::getId));
                        for (ConfigManager.PunishmentReason reason : reasons) {
                            // Only reasons with at least one recorded punishment get a field;
                            // foundAny records whether any did, so the no-history description is
                            // set only when none did.
                            int count = plugin.getDatabaseManager().getPunishmentHistoryCount(targetId, reason.getId());
                            if (count > 0) {
                                foundAny = true;
                                StringBuilder reasonDetails = new StringBuilder();
                                reasonDetails.append(count).append(" strikes\n");
                                // A mode other than fractal or linear, compared without case, adds
                                // nothing beyond the strike count.
                                String mode = reason.getMode();
                                if ("fractal".equalsIgnoreCase(mode)) {
                                    List<ConfigManager.PunishmentStep> steps = reason.getFractalSteps();
                                    if (steps != null && !steps.isEmpty()) {
                                        // The count is clamped to the number of steps and serves
                                        // both as the 1-based step shown and as the 0-based index
                                        // of the next step. Example: with 3 steps, 1 strike shows
                                        // Step 1/3 and the next step is steps.get(1), the second;
                                        // 3 or more strikes show 3/3 and Maxed Out.
                                        int currentStepIndex = Math.min(count, steps.size());
                                        int maxSteps = steps.size();
                                        reasonDetails.append("Mode: `Fractal` | Step: `").append(currentStepIndex)
                                                .append("/").append(maxSteps).append("`");
                                        if (currentStepIndex < maxSteps) {
                                            ConfigManager.PunishmentStep next = steps.get(currentStepIndex);
                                            reasonDetails.append("\nNext: **").append(next.type().name())
                                                    .append("** (")
                                                    .append(next.duration()).append(")");
                                        } else {
                                            reasonDetails.append("\n⚠️ **Maxed Out**");
                                        }
                                    }
                                } else if ("linear".equalsIgnoreCase(mode)) {
                                    // Example: threshold 5 with 3 strikes shows Progress 3/5 and
                                    // Remaining 2; counts past the threshold show Remaining 0.
                                    int threshold = reason.getLinearThreshold();
                                    int remaining = Math.max(0, threshold - count);
                                    reasonDetails.append("Mode: `Linear` | Progress: `").append(count).append("/")
                                            .append(threshold).append("`");
                                    reasonDetails.append("\nRemaining: ").append(remaining);
                                }
                                embed.addField(reason.getDisplay(), reasonDetails.toString(), false);
                            }
                        }
                        if (!foundAny) {
                            embed.setDescription("✅ No specific punishment history found.");
                        }
                        // The embed is the only reply on this path, sent once all fields are
                        // added.
                        instruction.reply(embed);
                    });
                },
                autocomplete -> {
                    // Any exception is logged and not rethrown, so a failure leaves this
                    // autocomplete request without choices.
                    try {
                        if ("player".equals(autocomplete.getFocusedOptionName())) {
                            String current = (String) autocomplete.getOption("player");
                            String safeCurrent = current != null ? current.toLowerCase() : "";
                            // LinkedHashSet keeps insertion order and drops exact duplicates, so
                            // an online player who is also banned appears once, among the online
                            // names.
                            Set<String> matches = new LinkedHashSet<>();
                            // Online players first
                            for (Player p : Bukkit.getOnlinePlayers()) {
                                // The list holds at most 25 names in total across both sources,
                                // and online players fill it first.
                                if (matches.size() >= 25)
                                    break;
                                if (p.getName().toLowerCase().startsWith(safeCurrent)) {
                                    matches.add(p.getName());
                                }
                            }
                            // Then fill up with banned players
                            if (matches.size() < 25) {
                                // Unlike the forgive autocomplete, which passes the raw text, this
                                // search receives the lowercased query.
                                List<String> banned = plugin.getDatabaseManager()
                                        .searchBannedPlayers(safeCurrent);
                                for (String name : banned) {
                                    if (matches.size() >= 25)
                                        break;
                                    matches.add(name);
                                }
                            }
                            autocomplete.replyChoices(new ArrayList<>(matches));
                        }
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.SEVERE, "Error in checkpunishments autocomplete",
                                e);
                    }
                });

        // JanusMCD calls this with a player UUID and gets the answer from the database manager's
        // cached ban check.
        api.registerBanChecker(uuid -> {
            return plugin.getDatabaseManager().isBannedCached(uuid);
        });

        plugin.getLogger().info("Registered Tartarus commands with JanusMCD.");
        // Set last, so an exception in any registration above leaves the flag false and a later
        // register call starts again.
        registered = true;
        return true;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // Handles JanusMCD enabling after this plugin; if the scheduled retry has already
        // succeeded, the registered flag makes this call return at once.
        if (event.getPlugin().getName().equals("JanusMCD")) {
            if (register()) {
                plugin.getLogger().info("Deferred JanusAPI registration successful.");
            }
        }
    }
}
