/*
 * Stand-in for PlaceholderAPI, another plug-in that nothing here installs. The plug-in calls it
 * only while a plug-in named PlaceholderAPI is enabled. Of PlaceholderAPI's placeholders it fills
 * one, %player_name%, with the player's name; any other stays as it is, as an unknown one would.
 */
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(Player player, String text) {
        return text.replace("%player_name%", player.getName());
    }
}
