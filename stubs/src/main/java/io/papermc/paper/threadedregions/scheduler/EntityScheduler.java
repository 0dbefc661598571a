// Stand-in for the Paper (Folia) scheduler API, which no registry here serves: only what this plug-in uses.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** The retired callback runs instead of the task when the entity is gone. */
public interface EntityScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
