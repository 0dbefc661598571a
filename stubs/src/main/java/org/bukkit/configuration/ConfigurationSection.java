package org.bukkit.configuration;

import java.util.Set;

/** Stand-in for the Paper/Bukkit API (not served by any registry here): only what this plug-in and the stand-in server use. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
}
