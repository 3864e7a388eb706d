/*
 * Stand-in for org.bukkit.plugin.PluginDescriptionFile of the Minecraft server API: plugin.yml's
 * version.
 */
package org.bukkit.plugin;

public class PluginDescriptionFile {

    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
