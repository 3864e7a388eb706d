/*
 * Tracks pending requests to show a passport, one per target player, each expiring 60 seconds
 * after it was sent. sendAsk records the request, messages the target with clickable allow and
 * deny buttons that run passport subcommands, and schedules a cleanup. getRequester, hasRequest
 * and remove then act on the target's answer. Expired entries are dropped either by that scheduled
 * task or lazily when getRequester finds them.
 */
package com.fenveza.InfPassport.service;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AskManager {

    private final JavaPlugin plugin;

    /**
     * Because the map is keyed by target, a newer request to the same player replaces the older
     * one and its requester.
     */
    private final Map<UUID, AskRequest> requests = new ConcurrentHashMap<>(); // target -> requester
    /**
     * Because isExpired uses a strict >, a request exactly 60 000 ms old still counts as live.
     */
    private final long ttlMillis = 60_000;

    public AskManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void sendAsk(Player requester, Player target) {
        requests.put(target.getUniqueId(), new AskRequest(requester.getUniqueId(), System.currentTimeMillis()));

        String received = plugin.getConfig().getString("messages.ask-received",
                        "&eИгрок &6%requester% &eпросит показать паспорт.")
                .replace("%requester%", requester.getName());

        // color translates & codes, so the configured message may use them.
        target.sendMessage(color(received));

        TextComponent line = new TextComponent("");
        TextComponent allow = new TextComponent("[Разрешить]");
        allow.setColor(ChatColor.GREEN);
        allow.setBold(true);
        // A click makes the target's own client run this command, which ties the answer to the
        // player who was asked.
        allow.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/passport approve"));
        allow.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder("Нажми, чтобы разрешить").color(ChatColor.GRAY).create()));

        TextComponent space = new TextComponent(" ");

        TextComponent deny = new TextComponent("[Отказать]");
        deny.setColor(ChatColor.RED);
        deny.setBold(true);
        deny.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/passport deny"));
        deny.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder("Нажми, чтобы отказать").color(ChatColor.GRAY).create()));

        line.addExtra(allow);
        line.addExtra(space);
        line.addExtra(deny);

        target.spigot().sendMessage(line);

        // 20 ticks times 60 is about 60 seconds at the normal tick rate. The task removes the
        // entry only if it is expired by then, so a newer request that replaced this one is left
        // alone. One not yet past the strict limit is dropped later by getRequester.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                AskRequest r = requests.get(target.getUniqueId());
                if (r != null && isExpired(r)) {
                    requests.remove(target.getUniqueId());
                }
            }
        }, 20L * 60);
    }

    /**
     * Gives null when there is no request or it has expired, removing an expired entry as a side
     * effect. A live request stays until remove is called or it expires.
     */
    public UUID getRequester(Player target) {
        AskRequest r = requests.get(target.getUniqueId());
        if (r == null) return null;
        if (isExpired(r)) {
            requests.remove(target.getUniqueId());
            return null;
        }
        return r.requesterUuid;
    }

    public void remove(Player target) {
        requests.remove(target.getUniqueId());
    }

    /**
     * Unlike getRequester, this never removes an expired entry.
     */
    public boolean hasRequest(Player target) {
        AskRequest r = requests.get(target.getUniqueId());
        return r != null && !isExpired(r);
    }

    private boolean isExpired(AskRequest r) {
        return (System.currentTimeMillis() - r.createdAtMillis) > ttlMillis;
    }

    private String color(String s) {
        return org.bukkit.ChatColor.translateAlternateColorCodes('&', s);
    }

    private static class AskRequest {
        final UUID requesterUuid;
        final long createdAtMillis;

        AskRequest(UUID requesterUuid, long createdAtMillis) {
            this.requesterUuid = requesterUuid;
            this.createdAtMillis = createdAtMillis;
        }
    }
}
