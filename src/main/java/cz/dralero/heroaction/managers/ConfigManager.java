/*
 * Keeps one YAML file and its parsed configuration per MessageFile constant in the plugin's data
 * folder. loadAll must run first: it creates the folder, copies any missing file from the bundled
 * resource of the same name, and fills both maps that getConfig, saveConfig and loadConfig read.
 */
package cz.dralero.heroaction.managers;

import cz.dralero.heroaction.Main;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final Main plugin;

    private HashMap<MessageFile, File> files;
    private HashMap<MessageFile, FileConfiguration> configs;

    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        files = new HashMap<>();
        configs = new HashMap<>();
    }

    public enum MessageFile {
        DATA,
        MESSAGES
    }

    /**
     * DATA maps to data.yml and MESSAGES to messages.yml.
     */
    private String fileName(MessageFile configuration) {
        return configuration.toString().toLowerCase() + ".yml";
    }

    public void loadAll() {
        if (!plugin.getDataFolder().exists())
            plugin.getDataFolder().mkdir();

        for (MessageFile currentConfig : MessageFile.values()) {
            File file = new File(plugin.getDataFolder(), fileName(currentConfig));
            if (!file.exists()) {
                plugin.saveResource(fileName(currentConfig), false);
            }
            files.put(currentConfig, file);
            loadConfig(currentConfig);
        }
    }

    public FileConfiguration getConfig(MessageFile configuration) {
        return configs.get(configuration);
    }

    public boolean saveConfig(MessageFile configuration) {
        try {
            // An IOException is printed and not rethrown; the result tells callers whether the
            // file was written.
            configs.get(configuration).save(files.get(configuration));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void loadConfig(MessageFile configuration) {
        // Replaces the cached object, so a FileConfiguration fetched earlier does not reflect
        // later loads.
        configs.put(configuration, YamlConfiguration.loadConfiguration(files.get(configuration)));
    }
}
