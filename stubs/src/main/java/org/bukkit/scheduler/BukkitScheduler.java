/*
 * Stand-in for the Bukkit API's BukkitScheduler, implemented by the host's standin.StandInScheduler.
 * Times are in ticks, 20 to a second.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
