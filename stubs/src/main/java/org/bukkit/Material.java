/*
 * Stand-in for org.bukkit.Material of the Minecraft server API: only the item the plug-in makes.
 */
package org.bukkit;

public enum Material {
    WRITTEN_BOOK
}
