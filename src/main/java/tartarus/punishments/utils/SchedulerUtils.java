/*
 * Chooses once, at class load, between Folia's schedulers and the classic Bukkit scheduler, and
 * wraps either task handle in WrappedTask so callers cancel it the same way. On Folia, plain and
 * timed tasks go to the global region scheduler, async ones go to the async scheduler with ticks
 * converted to milliseconds, and region and entity tasks go to their own schedulers. On Bukkit,
 * every synchronous variant becomes a plain main-thread task.
 */
package tartarus.punishments.utils;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Utility class to abstract away Folia vs Bukkit scheduler differences
 */
public class SchedulerUtils {

    /**
     * Computed once; the presence of Folia's RegionScheduler class decides every later branch.
     */
    private static final boolean isFolia = tryFolia();

    private static boolean tryFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.scheduler.RegionScheduler");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Common handle, so callers need not know which scheduler produced the task.
     */
    public interface WrappedTask {
        void cancel();
        boolean isCancelled();
    }

    private static class FoliaTask implements WrappedTask {
        private final ScheduledTask task;
        public FoliaTask(ScheduledTask task) { this.task = task; }
        // A null task was never scheduled (its entity was already removed), so it counts as cancelled.
        @Override
        public void cancel() { if (task != null) task.cancel(); }
        @Override
        public boolean isCancelled() { return task == null || task.isCancelled(); }
    }

    private static class BukkitWrappedTask implements WrappedTask {
        private final BukkitTask task;
        public BukkitWrappedTask(BukkitTask task) { this.task = task; }
        @Override
        public void cancel() { task.cancel(); }
        @Override
        public boolean isCancelled() { return task.isCancelled(); }
    }

    public static WrappedTask runTask(Plugin plugin, Runnable task) {
        if (isFolia) {
            // Folia passes the ScheduledTask to the consumer; the lambda ignores it and runs the
            // plain Runnable.
            return new FoliaTask(Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run()));
        } else {
            return new BukkitWrappedTask(Bukkit.getScheduler().runTask(plugin, task));
        }
    }

    public static WrappedTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        if (isFolia) {
            // The global region scheduler takes ticks but refuses fewer than one, so a zero delay
            // runs on the next tick, as it does on Bukkit.
            return new FoliaTask(Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1L, delayTicks)));
        } else {
            return new BukkitWrappedTask(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
        }
    }
    
    public static WrappedTask runTaskAsynchronously(Plugin plugin, Runnable task) {
       if (isFolia) {
           // runNow starts the task at once on Folia's async pool.
           return new FoliaTask(Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run()));
       } else {
           return new BukkitWrappedTask(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
       }
    }

    public static WrappedTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        if (isFolia) {
            // The delay converts at 50 ms per tick, e.g. 20 ticks becomes 1000 ms. Unlike the
            // global scheduler, no one-tick minimum is applied here.
            return new FoliaTask(Bukkit.getAsyncScheduler().runDelayed(plugin, t -> task.run(), delayTicks * 50L, TimeUnit.MILLISECONDS));
        } else {
            return new BukkitWrappedTask(Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, task, delayTicks));
        }
    }

    public static WrappedTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (isFolia) {
             // The global region scheduler refuses an initial delay under one tick.
             return new FoliaTask(Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), Math.max(1L, delayTicks), periodTicks));
        } else {
             return new BukkitWrappedTask(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
        }
    }

    public static WrappedTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (isFolia) {
             // Async scheduler uses ms, Bukkit uses ticks (50ms per tick)
             return new FoliaTask(Bukkit.getAsyncScheduler().runAtFixedRate(plugin, t -> task.run(), delayTicks * 50L, periodTicks * 50L, TimeUnit.MILLISECONDS));
        } else {
             return new BukkitWrappedTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delayTicks, periodTicks));
        }
    }
    
    /**
     * On Bukkit the location is ignored and the task runs on the main thread.
     */
    public static WrappedTask runRegionTask(Plugin plugin, Location location, Runnable task) {
        if (isFolia) {
            return new FoliaTask(Bukkit.getRegionScheduler().run(plugin, location, t -> task.run()));
        } else {
            return new BukkitWrappedTask(Bukkit.getScheduler().runTask(plugin, task));
        }
    }
    
    /**
     * On Folia, retired is passed to the entity scheduler, which runs it instead of task if the
     * entity is removed first. On Bukkit, both entity and retired are ignored.
     */
    public static WrappedTask runEntityTask(Plugin plugin, Entity entity, Runnable task, Runnable retired) {
        if (isFolia) {
            return new FoliaTask(entity.getScheduler().run(plugin, t -> task.run(), retired));
        } else {
            return new BukkitWrappedTask(Bukkit.getScheduler().runTask(plugin, task));
        }
    }
}
