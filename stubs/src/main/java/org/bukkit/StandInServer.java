/*
 * Stand-in for the Minecraft server, which is not rebuilt here. It does for the plug-in what a
 * server does: reads plugin.yml from the class path, creates its main class, hands it the data
 * folder plugins/<name>, enables it, then takes console lines:
 *   join <name> [op]          a player joins (an op holds every permission)
 *   quit <name>               the player leaves
 *   <name>: /passport ...     the player types a command
 *   console: /passport ...    the console types a command
 *   tab <name> /passport ...  the player presses Tab after the words
 * Every message a player or the console receives is printed behind the receiver's name, as are
 * the books a player opens and the buttons with the command each runs. At the end of input it lets
 * running background tasks finish and disables the plug-in.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
    final StandInScheduler scheduler = new StandInScheduler();
    private final PrintStream out;
    private final JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console: " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public StandInServer(File pluginsFolder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.server = this;
        Map<?, ?> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(pluginsFolder, (String) description.get("name")), description);
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"), new PrintStream(System.out, true, "UTF-8"));
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                server.run(line);
            }
        } finally {
            server.stop();
        }
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] words = line.trim().split(" +", 3);
        if (words[0].equals("join") && words.length > 1) {
            players.put(key(words[1]), new StandInPlayer(words[1], words.length > 2 && words[2].equals("op")));
            print(words[1] + " joined the game");
        } else if (words[0].equals("quit") && words.length > 1) {
            players.remove(key(words[1]));
            print(words[1] + " left the game");
        } else if (words[0].equals("tab") && words.length > 2 && words[2].startsWith("/")) {
            tab(words[1], line.substring(line.indexOf(" /") + 2));
        } else if (line.contains(": /")) {
            String name = line.substring(0, line.indexOf(": /")).trim();
            String[] parts = line.substring(line.indexOf(": /") + 3).trim().split(" +");
            CommandSender sender = sender(name);
            PluginCommand command = plugin.getCommand(parts[0]);
            if (sender == null) return;
            if (command == null) {
                sender.sendMessage("Unknown command.");
                return;
            }
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } else if (!line.trim().isEmpty()) {
            print("Unknown line: " + line);
        }
    }

    /** Lets running background tasks finish (at most 20 s), then disables the plug-in. */
    public void stop() throws InterruptedException {
        scheduler.finish(20);
        plugin.onDisable();
    }

    private void tab(String name, String text) {
        // The words end with an empty one after a trailing space, as a client sends them.
        String[] parts = text.split(" ", -1);
        CommandSender sender = sender(name);
        PluginCommand command = plugin.getCommand(parts[0]);
        if (sender == null || command == null) return;
        List<String> offered = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        if (offered == null) {
            // No completer answer: the server offers the names of online players.
            offered = new ArrayList<String>();
            for (Player p : players.values()) offered.add(p.getName());
        }
        print(name + " tab: " + offered);
    }

    private CommandSender sender(String name) {
        if (name.equals("console")) return console;
        Player player = players.get(key(name));
        if (player == null) print(name + " is not online");
        return player;
    }

    void print(String text) {
        out.println(net.md_5.bungee.api.ChatColor.stripColor(text));
    }

    static String key(String name) {
        return name.toLowerCase(java.util.Locale.ROOT);
    }
}
