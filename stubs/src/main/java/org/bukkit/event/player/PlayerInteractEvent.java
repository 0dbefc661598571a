package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper/Bukkit API (not served by any registry here): only what this plug-in and the stand-in server use. */
public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) {
        super(player);
    }
}
