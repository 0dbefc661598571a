// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) {
        super(player);
    }
}
