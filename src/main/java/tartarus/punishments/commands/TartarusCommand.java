/*
 * Base class for the plugin's commands. onCommand runs an optional base permission check and then
 * hands off to the subclass's execute, whose boolean goes back to the server. Subclasses also get
 * a messaging service, a player finder built from the plugin, and helpers for permission and usage
 * messages. Two wrappers queue work on the server scheduler, one off the main thread and one on
 * it.
 */
package tartarus.punishments.commands;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

import tartarus.punishments.util.MessagingService;
import tartarus.punishments.util.PlayerFinder;

/**
 * Base class for Tartarus commands. Provides common utilities for
 * permissions, messaging, and async/sync scheduling.
 */
public abstract class TartarusCommand implements TabExecutor {
    protected final JavaPlugin plugin;
    protected final MessagingService messaging;
    protected final PlayerFinder playerFinder;

    public TartarusCommand(JavaPlugin plugin, MessagingService messaging) {
        this.plugin = plugin;
        this.messaging = messaging;
        // Each command instance builds its own finder rather than sharing one.
        this.playerFinder = new PlayerFinder(plugin);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String label, @NotNull String[] args) {
        // hasPermission returns true here, so unless a subclass overrides it every sender reaches
        // execute, and per-command checks happen there through checkPermission.
        if (!hasPermission(sender)) {
            messaging.sendMessage(sender,
                    Component.text("You lack permission to use this command.", NamedTextColor.RED));
            return true;
        }
        return execute(sender, args);
    }

    protected abstract boolean execute(CommandSender sender, String[] args);

    protected boolean hasPermission(CommandSender sender) {
        return true; // Subclasses may override to require a base permission
    }

    /**
     * Sends the denial message itself and returns false, so callers only need to return when it
     * fails.
     */
    protected boolean checkPermission(CommandSender sender, String permission) {
        if (!sender.hasPermission(permission)) {
            messaging.sendMessage(sender,
                    Component.text("You lack permission to use this command.", NamedTextColor.RED));
            return false;
        }
        return true;
    }

    protected void sendUsage(CommandSender sender, String usage) {
        messaging.sendMessage(sender, Component.text("Usage: " + usage, NamedTextColor.RED));
    }

    protected void runAsync(Runnable runnable) {
        // runTaskAsynchronously runs the task on a scheduler worker thread, which fits database or
        // lookup work but not calls that touch players or worlds.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, runnable);
    }

    protected void runSync(Runnable runnable) {
        // runTask runs the task on the main server thread at the next tick.
        plugin.getServer().getScheduler().runTask(plugin, runnable);
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
            @NotNull String alias, @NotNull String[] args) {
        // Offers no suggestions by default; subclasses replace this with their own lists.
        return new ArrayList<>();
    }
}
