// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender, OfflinePlayer, Entity {
    Location getLocation();

    boolean teleport(Location location);

    PlayerInventory getInventory();

    void updateInventory();

    InetSocketAddress getAddress();

    void kick(Component message);

    void kickPlayer(String message);

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);

    Set<String> getScoreboardTags();
}
