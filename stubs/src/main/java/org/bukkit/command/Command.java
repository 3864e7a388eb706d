/*
 * Stand-in for org.bukkit.command.Command of the Minecraft server API.
 */
package org.bukkit.command;

public abstract class Command {
}
