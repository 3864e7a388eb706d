/*
 * Stand-in for org.bukkit.scheduler.BukkitTask of the Minecraft server API: the handle of a
 * scheduled task, which the plug-in does not use.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
}
