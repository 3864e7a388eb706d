/*
 * Stand-in for org.bukkit.inventory.meta.ItemMeta of the Minecraft server API.
 */
package org.bukkit.inventory.meta;

public interface ItemMeta {
}
