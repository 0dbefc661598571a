// Part of the stand-in server (stubs/), in place of a Paper server, which no registry here serves.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Serves the Bukkit and the Paper schedulers alike. The server's main thread calls tick() 20 times
 * a second; it runs the due main-thread tasks itself and hands the due asynchronous ones to a pool.
 */
public class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler, RegionScheduler {
    /**
     * Delays and periods in ticks become wall-clock milliseconds at 50 per tick, so a delay of 20
     * ticks is due 1000 ms after scheduling even if the main thread lags, unlike a Paper server,
     * which counts ticks actually run.
     */
    static final long TICK_MILLIS = 50;

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Consumer<Throwable> errors;
    /** Tasks taken off the list and not finished yet. */
    private int running;

    StandInScheduler(Consumer<Throwable> errors) {
        this.errors = errors;
    }

    final class Task implements BukkitTask, ScheduledTask {
        private final Plugin plugin;
        private final Consumer<Task> body;
        private final boolean async;
        private final long periodMillis;
        private long dueMillis;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<Task> body, boolean async, long delayMillis, long periodMillis) {
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.periodMillis = periodMillis;
            this.dueMillis = System.currentTimeMillis() + delayMillis;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private synchronized Task schedule(Plugin plugin, Consumer<Task> body, boolean async, long delayMillis,
            long periodMillis) {
        Task task = new Task(plugin, body, async, delayMillis, periodMillis);
        tasks.add(task);
        return task;
    }

    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.cancelled) {
                    it.remove();
                } else if (task.dueMillis <= now) {
                    due.add(task);
                    if (task.periodMillis < 0) {
                        it.remove();
                    } else {
                        task.dueMillis = now + task.periodMillis;
                    }
                }
            }
            running += due.size();
        }
        for (Task task : due) {
            if (task.async) {
                pool.execute(() -> execute(task));
            } else {
                execute(task);
            }
        }
    }

    private void execute(Task task) {
        try {
            if (!task.cancelled) {
                task.body.accept(task);
            }
        } catch (Throwable t) {
            errors.accept(t);
        } finally {
            synchronized (this) {
                running--;
            }
        }
    }

    /** True when no task runs and none is due. */
    synchronized boolean isIdle() {
        long now = System.currentTimeMillis();
        return running == 0 && tasks.stream().noneMatch(task -> !task.cancelled && task.dueMillis <= now);
    }

    synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    private static long ticks(long ticks) {
        return ticks * TICK_MILLIS;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), false, 0, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, t -> task.run(), true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), false, ticks(delay), -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, t -> task.run(), true, ticks(delay), -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), false, ticks(delay), ticks(period));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, t -> task.run(), true, ticks(delay), ticks(period));
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task::accept, false, 0, -1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task::accept, false, ticks(delayTicks), -1);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        return schedule(plugin, task::accept, false, ticks(initialDelayTicks), ticks(periodTicks));
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task::accept, true, 0, -1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        return schedule(plugin, task::accept, true, unit.toMillis(delay), -1);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period,
            TimeUnit unit) {
        return schedule(plugin, task::accept, true, unit.toMillis(initialDelay), unit.toMillis(period));
    }

    /**
     * The location is ignored and the task runs on the single main thread, whereas Folia runs it
     * on the thread of the region that owns the location.
     */
    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return schedule(plugin, task::accept, false, 0, -1);
    }
}
