/*
 * Stand-in for the Bukkit API's CommandSender: whoever runs a command and gets its replies.
 */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
