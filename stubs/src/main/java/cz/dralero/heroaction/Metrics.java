/*
 * Stand-in for bStats' Metrics class, which the plug-in creates at enable. The real one reports
 * usage to a statistics server that can't be reached here; this one sends nothing.
 */
package cz.dralero.heroaction;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics {

    public Metrics(JavaPlugin plugin) {
    }
}
