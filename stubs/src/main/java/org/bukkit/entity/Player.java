/*
 * Stand-in for the Bukkit/Spigot API's Player: the members that the plug-in calls, implemented by
 * the host's standin.StandInPlayer.
 */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    World getWorld();

    Location getLocation();

    void playSound(Location location, Sound sound, float volume, float pitch);

    double getHealth();

    double getMaxHealth();

    int getFoodLevel();

    Spigot spigot();

    /**
     * Spigot's chat-component messages: to the chat, or to another place such as the action bar.
     */
    abstract class Spigot {

        public abstract void sendMessage(BaseComponent... components);

        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
