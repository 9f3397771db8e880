/*
 * Sends a text to a player's action bar through the Spigot API. ActionBarManager's display task
 * calls it every tick, through Main.getApiHelper.
 */
package cz.dralero.heroaction.api;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ApiHelper {

    public void sendActionBar(Player player, String text) {

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));

    }

}
