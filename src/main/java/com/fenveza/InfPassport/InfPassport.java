/*
 * Starts the plugin: it makes sure a config exists, opens the passport database, and builds the
 * passport service, ask manager and update checker around it. It then wires one PassportCommand
 * object in as both executor and tab completer of the "passport" command. The database must be
 * initialised before the service is built on top of it. On disable it is closed, but only if
 * enabling got far enough to create it.
 */
package com.fenveza.InfPassport;

import com.fenveza.InfPassport.commands.PassportCommand;
import com.fenveza.InfPassport.db.PassportDatabase;
import com.fenveza.InfPassport.service.AskManager;
import com.fenveza.InfPassport.service.PassportService;
import com.fenveza.InfPassport.service.UpdateChecker;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class InfPassport extends JavaPlugin {

    private PassportDatabase database;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // Если config.yml есть внутри jar — сохраним дефолт.
        // Если его нет — не роняем плагин, просто логируем.
        if (getResource("config.yml") != null) {
            // saveDefaultConfig only copies the bundled file when no config.yml exists in the data
            // folder yet, so edits made by server owners are kept.
            saveDefaultConfig();
        } else {
            getLogger().warning("config.yml not found inside jar. Plugin will run with empty/default config values.");
        }

        database = new PassportDatabase(this);
        database.init();

        PassportService passportService = new PassportService(this, database);
        AskManager askManager = new AskManager(this);

        updateChecker = new UpdateChecker(this,
                "https://updates.example/Plugins/InfPassport/version.txt");

        // The startup check passes no sender, unlike the reload subcommand, which passes whoever
        // ran it.
        updateChecker.checkAsync(null);

        PluginCommand cmd = getCommand("passport");
        if (cmd != null) {
            PassportCommand passportCommand = new PassportCommand(this, passportService, askManager, updateChecker);
            cmd.setExecutor(passportCommand);
            cmd.setTabCompleter(passportCommand);
        } else {
            getLogger().severe("Command 'passport' not found. Check plugin.yml!");
        }
    }

    @Override
    public void onDisable() {
        // The null check covers an enable that failed before the database was assigned.
        if (database != null) database.close();
    }

    public void reloadPlugin() {
        // Only the config is reloaded. PassportCommand re-reads its messages from getConfig() on
        // each use, so new texts apply without rebuilding any objects.
        reloadConfig();
    }
}
