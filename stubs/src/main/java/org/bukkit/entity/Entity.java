package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

/** Stand-in for the Paper/Bukkit API (not served by any registry here): only what this plug-in and the stand-in server use. */
public interface Entity {
    EntityScheduler getScheduler();
}
