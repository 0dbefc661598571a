package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/** Stand-in for the Paper/Bukkit API (not served by any registry here): only what this plug-in and the stand-in server use. */
public class BlockBreakEvent extends PlayerEvent {
    public BlockBreakEvent(Player player) {
        super(player);
    }
}
