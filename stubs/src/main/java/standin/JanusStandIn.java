// Part of the stand-in server (stubs/), in place of a Paper server, which no registry here serves.
package standin;

import com.janusMCD.janusmcd.api.JanusAPI;
import com.janusMCD.janusmcd.api.JanusAutocomplete;
import com.janusMCD.janusmcd.api.JanusCommand;
import com.janusMCD.janusmcd.api.JanusCommandOption;
import com.janusMCD.janusmcd.api.JanusInstruction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the JanusMCD plug-in (a Discord bridge; stubs/). It registers a JanusAPI service,
 * and its console commands play Discord's part: "discord" runs a slash command, "discord-complete"
 * asks for an option's autocomplete, "discord-bancheck" asks the registered ban checker. What
 * Discord would show is printed behind "[discord]".
 */
public class JanusStandIn extends JavaPlugin implements JanusAPI, CommandExecutor {
    public static final List<String> COMMANDS = List.of("discord", "discord-complete", "discord-bancheck");
    private static final String DISCORD_USER = "DiscordUser";

    private record SlashCommand(JanusCommand command, Consumer<JanusInstruction> handler,
            Consumer<JanusAutocomplete> autocomplete) {
    }

    private final Map<String, SlashCommand> slashCommands = new ConcurrentHashMap<>();
    private volatile Predicate<UUID> banChecker;

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(JanusAPI.class, this, this);
        COMMANDS.forEach(command -> getCommand(command).setExecutor(this));
    }

    @Override
    public void registerCommand(JanusCommand command, Consumer<JanusInstruction> handler,
            Consumer<JanusAutocomplete> autocomplete) {
        slashCommands.put(command.name(), new SlashCommand(command, handler, autocomplete));
    }

    @Override
    public void registerBanChecker(Predicate<UUID> banChecker) {
        this.banChecker = banChecker;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Consumer<String> discord = reply -> sender.sendMessage("[discord] " + reply.replace("\n", "\n[discord] "));
        if (label.equals("discord-bancheck")) {
            if (args.length < 1 || banChecker == null) {
                discord.accept(args.length < 1 ? "Usage: discord-bancheck <player>" : "no ban checker registered");
            } else {
                discord.accept("banned: " + banChecker.test(Bukkit.getOfflinePlayer(args[0]).getUniqueId()));
            }
            return true;
        }
        SlashCommand slash = args.length < 1 ? null : slashCommands.get(args[0]);
        if (slash == null) {
            discord.accept("Unknown slash command. Registered: " + String.join(", ", slashCommands.keySet()));
            return true;
        }
        if (label.equals("discord-complete")) {
            if (args.length < 2) {
                discord.accept("Usage: discord-complete <command> <option> [typed text]");
                return true;
            }
            Map<String, Object> typed = new HashMap<>();
            // Only the focused option goes into the map, whereas Discord's autocomplete request
            // also carries the other options the user has already filled in.
            typed.put(args[1], args.length > 2 ? args[2] : "");
            slash.autocomplete().accept(new JanusAutocomplete(args[1], typed,
                    choices -> discord.accept("choices: " + String.join(", ", choices))));
            return true;
        }
        Map<String, Object> options = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            options.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        for (JanusCommandOption option : slash.command().options()) {
            if (option.required() && !options.containsKey(option.name())) {
                discord.accept("The option " + option.name() + " is required.");
                return true;
            }
        }
        slash.handler().accept(new JanusInstruction(DISCORD_USER, options, discord));
        return true;
    }
}
