/*
 * Holds the chat prefixes and the per-player opt-out list, and rebuilds ActionBarManager's
 * rotation. reload re-reads the main config and the messages file, wipes every rotation map, and
 * then refreshPlayers re-adds online players. The opt-out list lives in the DATA file, and
 * ActionBarManager's display task reads it through isIgnored. Lombok's @Data generates the
 * accessors used here.
 */
package cz.dralero.heroaction.managers;

import cz.dralero.heroaction.Main;

import java.util.List;

import lombok.Data;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@Data
public class PlayerSettings {

    private String prefix;
    private final Main plugin;
    private final String consolePrefix;
    private boolean alreadyDownloaded;

    public PlayerSettings(Main plugin) {
        this.plugin = plugin;
        this.consolePrefix = "§8[§2§lHeroAction§8] ";
        this.alreadyDownloaded = false;
        // Needs the MESSAGES file already loaded in ConfigManager, because the constructor reads
        // the prefix from it.
        reloadPrefix();
    }

    public void reloadPrefix() {
        // & codes become § codes, and a trailing space separates the prefix from the text that
        // follows.
        prefix = plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("prefix").replace("&", "§") + " ";
    }

    public void refreshPlayers() {
        for (Player all : Bukkit.getOnlinePlayers()) {
            // When only_in_custom_worlds is on, only players in listed worlds are added, or all
            // players if Custom_Worlds is absent. addPlayer keeps existing entries, so tracked
            // players keep their progress.
            if (plugin.getActionBarManager().onlyInCustomWorlds()) {
                if (plugin.getActionBarManager().isInCustomWorld(all)) {
                    plugin.getActionBarManager().addPlayer(all);
                }
            } else {
                plugin.getActionBarManager().addPlayer(all);
            }
        }
    }

    public void reload() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        plugin.getConfigManager().loadConfig(ConfigManager.MessageFile.MESSAGES);
        reloadPrefix();
        for (Player all : Bukkit.getOnlinePlayers()) {
            if (plugin.getActionBarManager().getPlayers().contains(all.getName())) {
                plugin.getActionBarManager().removePlayer(all, true);
            }
        }
        // Clearing after the reset loop also drops entries left by players who are now offline, so
        // every player starts a fresh cycle.
        plugin.getActionBarManager().getPlayers().clear();
        plugin.getActionBarManager().getMessageIndexes().clear();
        plugin.getActionBarManager().getShowTicks().clear();
        plugin.getActionBarManager().getDelayTicks().clear();
        plugin.getActionBarManager().getBlankFlags().clear();
        refreshPlayers();
    }

    public boolean isIgnored(String player) {
        // The stored list counts only while toggleable_messages is on; otherwise nobody is
        // ignored.
        if (plugin.getConfig().getBoolean("Messages.toggleable_messages")) {
            return plugin.getConfigManager().getConfig(ConfigManager.MessageFile.DATA).getStringList("IgnoreMessages").contains(player);
        }
        return false;
    }

    public void setIgnored(String player, boolean ignore) {
        List<String> list = plugin.getConfigManager().getConfig(ConfigManager.MessageFile.DATA).getStringList("IgnoreMessages");
        if (ignore) {
            list.add(player);
        } else {
            list.remove(player);
        }
        plugin.getConfigManager().getConfig(ConfigManager.MessageFile.DATA).set("IgnoreMessages", list);
        // Saving and then reloading keeps the cached DATA configuration identical to what was
        // written. When the save fails, the cached change is kept rather than read back over.
        if (plugin.getConfigManager().saveConfig(ConfigManager.MessageFile.DATA)) {
            plugin.getConfigManager().loadConfig(ConfigManager.MessageFile.DATA);
        }
    }

    @Override
    public String toString() {
        return "PlayerSettings(prefix=" + getPrefix() + ", plugin=" + getPlugin() + ", consolePrefix=" + getConsolePrefix() + ", alreadyDownloaded=" + isAlreadyDownloaded() + ")";
    }
}
