/*
 * Stand-in server's player (the Bukkit/Spigot API's Player). It keeps and prints what the player
 * gets: chat lines as "[<player>] <text>", each change of the action bar as
 * "[<player> action bar] <text>" and each sound as "[<player> sound] <SOUND>". A chat component is
 * shown as its plain text, with the click action of each part behind it.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class StandInPlayer implements Player {

    private final String name;
    private World world;
    private final Set<String> permissions = new HashSet<>();
    private double health = 20;
    private int foodLevel = 20;
    private String actionBar = "";
    private final List<String> messages = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<String> sounds = new ArrayList<>();

    private final Spigot spigot = new Spigot() {

        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toPlainText(components);
            if (position != ChatMessageType.ACTION_BAR) {
                StringBuilder line = new StringBuilder(text);
                appendClicks(line, Arrays.asList(components));
                StandInPlayer.this.sendMessage(line.toString());
            } else if (!text.equals(actionBar)) {
                actionBar = text;
                actionBars.add(actionBar);
                System.out.println("[" + name + " action bar] " + actionBar);
            }
        }
    };

    public StandInPlayer(String name, World world) {
        this.name = name;
        this.world = world;
    }

    private static void appendClicks(StringBuilder text, List<BaseComponent> components) {
        for (BaseComponent component : components) {
            if (component.getClickEvent() != null) {
                text.append(" (click: ").append(component.getClickEvent().getAction()).append(' ').append(component.getClickEvent().getValue()).append(')');
            }
            if (component.getExtra() != null) {
                appendClicks(text, component.getExtra());
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    /**
     * Only granted permissions count, in any case, as for a player who is not an operator.
     */
    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission.toLowerCase());
    }

    public void addPermission(String permission) {
        permissions.add(permission.toLowerCase());
    }

    @Override
    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    @Override
    public Location getLocation() {
        return new Location(world);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
        System.out.println("[" + name + " sound] " + sound.name());
    }

    @Override
    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    @Override
    public double getMaxHealth() {
        return 20;
    }

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    public List<String> getMessages() {
        return messages;
    }

    /**
     * The action bar's texts, one for each change, the newest last.
     */
    public List<String> getActionBars() {
        return actionBars;
    }

    public String getActionBar() {
        return actionBar;
    }

    public List<String> getSounds() {
        return sounds;
    }
}
