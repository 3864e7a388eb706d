/*
 * Stand-in for the server's scheduler: asynchronous tasks run on another thread, delayed ones
 * after their ticks at 50 ms a tick.
 */
package org.bukkit;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4);

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        pool.execute(task);
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        pool.schedule(task, delay * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() {
        };
    }

    /** Drops delayed tasks and waits for running ones, as the server stops. */
    void finish(long seconds) throws InterruptedException {
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        pool.shutdown();
        pool.awaitTermination(seconds, TimeUnit.SECONDS);
    }
}
