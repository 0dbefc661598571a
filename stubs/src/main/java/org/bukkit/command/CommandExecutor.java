package org.bukkit.command;

/** Stand-in for the Paper/Bukkit API (not served by any registry here): only what this plug-in and the stand-in server use. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
