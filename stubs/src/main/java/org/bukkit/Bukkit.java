/*
 * Stand-in for org.bukkit.Bukkit of the Minecraft server API, which no registry here serves: the
 * static entry points the plug-in calls, answered by the running StandInServer.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static StandInServer server;

    private Bukkit() {
    }

    /**
     * An online player by that name, else an offline one whose UUID is derived from the name, as an
     * offline-mode server does, so the same name keeps its passport across restarts.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : new StandInPlayer(name, false);
    }

    public static Player getPlayerExact(String name) {
        return server.players.get(StandInServer.key(name));
    }

    public static Player getPlayer(UUID id) {
        for (Player p : server.players.values()) {
            if (p.getUniqueId().equals(id)) return p;
        }
        return null;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }
}
