/*
 * Stand-in for org.bukkit.plugin.Plugin of the Minecraft server API.
 */
package org.bukkit.plugin;

public interface Plugin {
}
