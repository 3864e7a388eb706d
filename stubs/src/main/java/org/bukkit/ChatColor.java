/*
 * Stand-in for org.bukkit.ChatColor of the Minecraft server API: colour codes are translated by
 * bungeecord-chat's ChatColor.
 */
package org.bukkit;

public final class ChatColor {

    private ChatColor() {
    }

    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
    }
}
