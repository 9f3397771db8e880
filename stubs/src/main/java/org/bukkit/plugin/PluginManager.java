/*
 * Stand-in for the Bukkit API's PluginManager, implemented by the host's
 * standin.StandInPluginManager.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);
}
