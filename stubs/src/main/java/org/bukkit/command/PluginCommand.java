/*
 * Stand-in for the Bukkit API's PluginCommand: a command declared in a plugin.yml, run by the
 * executor that the plug-in sets.
 */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public Plugin getPlugin() {
        return owner;
    }

    /**
     * Hands the command to its executor; without one, nothing runs.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
