/*
 * Boots the plugin: onEnable builds every manager, listener and the command executor once, gives
 * each a reference to this Main, registers them with Bukkit, adds the players already online and
 * starts the action-bar tasks, then optionally checks online for a newer release. The other
 * classes reach each other only through the getters here. All fields stay null until onEnable
 * runs, and every collaborator must be built before anything registered with Bukkit can fire.
 */
package cz.dralero.heroaction;

import cz.dralero.heroaction.api.API;
import cz.dralero.heroaction.api.ApiHelper;
import cz.dralero.heroaction.command.HeroActionCommand;
import cz.dralero.heroaction.managers.ActionBarManager;
import cz.dralero.heroaction.managers.ConfigManager;
import cz.dralero.heroaction.managers.PlayerSettings;
import cz.dralero.heroaction.listener.ActionBarListener;
import cz.dralero.heroaction.listener.HelpCommandListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor;
import java.net.URL;
import java.util.Scanner;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    private ApiHelper apiHelper;
    private API api;
    private HeroActionCommand commandExecutor;
    private ActionBarListener actionBarListener;
    private HelpCommandListener helpListener;
    private ActionBarManager actionBarManager;
    private ConfigManager configManager;
    private PlayerSettings playerSettings;

    @Override
    public void onEnable() {

        // Message files are prepared first. saveDefaultConfig then writes the bundled config.yml
        // only if none exists, so an edited config is never overwritten.
        this.configManager = new ConfigManager(this);
        this.configManager.loadAll();

        saveDefaultConfig();

        // Instances
        this.apiHelper = new ApiHelper();
        // Constructing API stores this instance in API's static field, which is what makes API's
        // static methods usable.
        this.api = new API(this);
        this.commandExecutor = new HeroActionCommand(this);
        this.actionBarListener = new ActionBarListener(this);
        this.helpListener = new HelpCommandListener();
        this.actionBarManager = new ActionBarManager(this);
        this.playerSettings = new PlayerSettings(this);

        // Register commands/listeners
        registerCommands();
        registerListeners();

        // Players already online (after a server reload) join the rotation before its timer and
        // display tasks begin.
        this.playerSettings.refreshPlayers();
        this.actionBarManager.startTimer();
        this.actionBarManager.startDisplay();

        // Metrics
        new Metrics(this);

        // Check for updates
        checkForUpdates();

    }

    private void registerCommands() {

        // The executor object is the same one whose help path prints to the console.
        getCommand("HeroAction").setExecutor(this.commandExecutor);

    }

    private void registerListeners() {

        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(this.actionBarListener, this);
        pm.registerEvents(this.helpListener, this);

    }

    private void checkForUpdates() {

        // Skipped entirely when check_for_updates is false or absent, since getBoolean returns
        // false for a missing key.
        if (getConfig().getBoolean("check_for_updates")) {

            getLogger().info("Checking for Updates...");

            // The HTTP request runs on an async scheduler thread, so a slow or unreachable server
            // does not stall the main server thread; only logging happens inside.
            Bukkit.getScheduler().runTaskAsynchronously(this, () -> {

                int resourceID = 50585;

                try (InputStream inputStream = new URL("https://api.spigotmc.org/legacy/update.php?resource=" + resourceID).openStream(); Scanner scanner = new Scanner(inputStream)) {

                    // Only the first whitespace-separated token of the response is read, and it
                    // and the plugin's own version are compared number by number. Remote "2.1"
                    // against local "2.0", or "2.10" against "2.9", logs the notice; an equal or
                    // higher local value logs that it is current.
                    if (scanner.hasNext()) {

                        ModuleDescriptor.Version spigot = ModuleDescriptor.Version.parse(scanner.next());
                        ModuleDescriptor.Version current = ModuleDescriptor.Version.parse(getDescription().getVersion());

                        if (current.compareTo(spigot) >= 0) {

                            getLogger().info("Your server is running the latest version of " + getDescription().getName() + ".");

                        } else {

                            getLogger().info("---------------------------------------------------------");
                            getLogger().info("There is a newer version available: " + spigot + ", you're on: " + current);
                            getLogger().info("https://www.spigotmc.org/resources/" + resourceID);
                            getLogger().info("---------------------------------------------------------");

                        }

                    }

                } catch (IOException exception) {

                    // A network failure only logs one line; the plugin keeps running without the
                    // result.
                    getLogger().info("Cannot look for updates: " + exception.getMessage());

                }
            });

        }

    }

    public ApiHelper getApiHelper() {

        return apiHelper;

    }

    public API getApi() {

        return api;

    }

    public HeroActionCommand getCommandExecutor() {

        return commandExecutor;

    }

    public ActionBarListener getActionBarListener() {

        return actionBarListener;

    }

    /**
     * Also used by HeroActionCommand to print help to the console.
     */
    public HelpCommandListener getHelpListener() {

        return helpListener;

    }

    public ActionBarManager getActionBarManager() {

        return actionBarManager;

    }

    public ConfigManager getConfigManager() {

        return configManager;

    }

    public PlayerSettings getPlayerSettings() {

        return playerSettings;

    }

}
