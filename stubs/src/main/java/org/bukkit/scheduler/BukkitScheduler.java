/*
 * Stand-in of the Paper server (stubs/): runs tasks on the main thread at 20 ticks a second, or on
 * other threads for asynchronous ones. A task that throws is logged and, if repeating, keeps going.
 */
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    /**
     * Ticks become a fixed 50 ms of wall-clock time; Bukkit counts real server ticks, which fall
     * behind under lag.
     */
    private static final long MILLIS_PER_TICK = 50;

    private final ScheduledExecutorService mainThread;
    private final ExecutorService asyncThreads;

    public BukkitScheduler(ScheduledExecutorService mainThread, ExecutorService asyncThreads) {
        this.mainThread = mainThread;
        this.asyncThreads = asyncThreads;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        return new BukkitTask(mainThread.schedule(guard(plugin, task),
                delayTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return new BukkitTask(mainThread.scheduleAtFixedRate(guard(plugin, task),
                delayTicks * MILLIS_PER_TICK, Math.max(1, periodTicks) * MILLIS_PER_TICK, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return new BukkitTask(asyncThreads.submit(guard(plugin, task)));
    }

    private static Runnable guard(JavaPlugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " threw an exception", e);
            }
        };
    }
}
