/*
 * Stand-in for org.bukkit.scheduler.BukkitScheduler of the Minecraft server API; the server's
 * StandInScheduler runs the tasks.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
}
