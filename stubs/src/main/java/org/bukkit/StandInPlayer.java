/*
 * Stand-in for the server's player: an op holds every permission, others none. What the player
 * receives (messages, buttons, books) is printed by the StandInServer behind the player's name.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

final class StandInPlayer implements Player {

    private final String name;
    private final boolean op;
    private final UUID uuid;

    StandInPlayer(String name, boolean op) {
        this.name = name;
        this.op = op;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ignores the named permission: ops pass every check and others fail all, whereas Bukkit
        // checks each permission against its defaults and attachments.
        return op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.server.print(name + ": " + message);
    }

    /**
     * Prints the book as text, where a real server sends it to the player's client.
     */
    @Override
    public void openBook(ItemStack book) {
        BookMeta meta = (BookMeta) book.getItemMeta();
        StringBuilder sb = new StringBuilder(name + " opens book \"" + meta.getTitle() + "\" by " + meta.getAuthor() + ":");
        for (String page : meta.getPages()) {
            sb.append("\n  ").append(page.replace("\n", "\n  "));
        }
        Bukkit.server.print(sb.toString());
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                Bukkit.server.print(name + ": " + render(component));
            }
        };
    }

    /** Plain text, each clickable part followed by the command it runs. */
    private static String render(BaseComponent component) {
        StringBuilder sb = new StringBuilder(component instanceof TextComponent ? ((TextComponent) component).getText() : "");
        if (component.getClickEvent() != null) sb.append(" (runs ").append(component.getClickEvent().getValue()).append(')');
        if (component.getExtra() != null) {
            for (BaseComponent extra : component.getExtra()) sb.append(render(extra));
        }
        return sb.toString();
    }
}
