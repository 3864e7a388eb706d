/*
 * Stand-in for org.bukkit.OfflinePlayer of the Minecraft server API.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();
}
