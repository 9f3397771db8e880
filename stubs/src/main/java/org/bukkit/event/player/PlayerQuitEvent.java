/*
 * Stand-in for the Bukkit API's PlayerQuitEvent: a player leaves, still online while it runs.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
