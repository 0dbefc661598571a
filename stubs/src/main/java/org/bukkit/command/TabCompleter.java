package org.bukkit.command;

import java.util.List;

/** Stand-in for the Paper/Bukkit API (not served by any registry here): only what this plug-in and the stand-in server use. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
