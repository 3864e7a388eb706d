/*
 * Stand-in for org.bukkit.entity.Player of the Minecraft server API.
 */
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * A player that can receive messages and chat components through spigot(), answer permission
 * checks, and have a written book opened for them.
 */
public interface Player extends CommandSender, OfflinePlayer {

    void openBook(ItemStack book);

    Spigot spigot();

    abstract class Spigot {

        public abstract void sendMessage(BaseComponent component);
    }
}
