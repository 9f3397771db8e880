/*
 * Stand-in for the Bukkit API's PluginCommand: a command declared in a plugin.yml, run by the
 * executor that the plug-in sets.
 */
package org.bukkit.command;

public final class PluginCommand extends Command {

    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * Hands the command to its executor; without one, nothing runs.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
