package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for the Paper/Bukkit API (not served by any registry here): only what this plug-in and the stand-in server use. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();

    Player getPlayer();
}
