// Stand-in for the Paper/Bukkit API, which no registry here serves: only what this plug-in and the stand-in server use.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Only the members used here are declared; Bukkit's Server interface has many more, such as
 * getVersion and getMaxPlayers.
 */
public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    World getWorld(String name);

    Collection<? extends Player> getOnlinePlayers();

    OfflinePlayer[] getOfflinePlayers();

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    int broadcastMessage(String message);

    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    RegionScheduler getRegionScheduler();
}
