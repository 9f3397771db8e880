/*
 * Stand-in for the Bukkit API's Plugin: a loaded plug-in, known by its plugin.yml.
 */
package org.bukkit.plugin;

public interface Plugin {

    PluginDescriptionFile getDescription();
}
