/*
 * Stand-in for the Bukkit API's Server: what Bukkit's static methods hand on to.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    ConsoleCommandSender getConsoleSender();
}
