/*
 * Cycles a configured list of action-bar messages for each tracked player and can override them
 * with a timed broadcast. Three repeating asynchronous tasks share the per-player maps, which are
 * keyed by player name. startTimer moves the show and pause counters and the message index once a
 * second, startDisplay sends the current text every tick, and start counts a broadcast down once a
 * second. addPlayer and removePlayer decide which names are in the rotation, and the getters
 * expose the maps so PlayerSettings can wipe them on reload.
 */
package cz.dralero.heroaction.managers;

import cz.dralero.heroaction.Main;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ActionBarManager {

    private final Main plugin;
    /**
     * Names in the rotation; both repeating tasks skip online players whose name is absent.
     */
    private final ArrayList<String> broadcastPlayers;
    /**
     * Per-player position in Messages.list, wrapping back to 0 after the last entry.
     */
    private final HashMap<String, Integer> messageIndexes;
    /**
     * Seconds the current message has been shown; startTimer plays the sound whenever it reads 0.
     */
    private final HashMap<String, Integer> showTicks;
    /**
     * Seconds spent in the blank pause after a message reaches show_time.
     */
    private final HashMap<String, Integer> delayTicks;
    /**
     * True during the pause, which makes startDisplay send an empty bar instead of the message.
     */
    private final HashMap<String, Boolean> blankFlags;
    private boolean broadcasting;
    /**
     * Seconds of broadcast left; the countdown sets it back to null when the broadcast ends.
     */
    private Integer broadcastDuration;
    private String broadcastMessage;
    /**
     * Countdown handle, kept so a new start or the end of a countdown can cancel it.
     */
    private BukkitTask task;
    private final Random random;

    public ActionBarManager(Main plugin) {
        this.plugin = plugin;
        broadcastPlayers = new ArrayList<>();
        messageIndexes = new HashMap<>();
        showTicks = new HashMap<>();
        delayTicks = new HashMap<>();
        blankFlags = new HashMap<>();
        broadcasting = false;
        random = new Random();
    }

    /**
     * Cancels any running countdown, then after a one-second delay lowers broadcastDuration every
     * 20 ticks; broadcastDuration must be non-null before this runs, because the lambda unboxes
     * it. Example: with 3, the runs at 1, 2 and 3 seconds lower it to 2, 1 and 0, startDisplay
     * stops sending the text at 0, and the run at 4 seconds clears the broadcast and calls stop.
     */
    public void start() {
        if (task != null)
            task.cancel();
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (broadcastDuration > 0) {
                setBroadcastDuration(broadcastDuration - 1);
            } else {
                setBroadcasting(false);
                setBroadcastDuration(null);
                setBroadcastMessage(null);
                stop();
            }
        }, 20, 20);

    }

    /**
     * Removing without reset keeps each player's counters, and addPlayer fills only missing
     * entries, so re-added players resume where they were. While only_in_custom_worlds is on,
     * players for whom isInCustomWorld is false stay out of the rotation.
     */
    private void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Player all : Bukkit.getOnlinePlayers()) {
            removePlayer(all, false);
            if (!onlyInCustomWorlds() || isInCustomWorld(all)) {
                addPlayer(all);
            }
        }
    }

    /**
     * Each entry is created only if absent, so a repeated call or a call after
     * removePlayer(player, false) keeps the existing index and counters. In random mode the first
     * index is drawn before any index exists, so pickRandomIndex excludes nothing.
     */
    public void addPlayer(Player player) {
        if (!messageIndexes.containsKey(player.getName())) {
            if (plugin.getConfig().getBoolean("Messages.random")) {
                messageIndexes.put(player.getName(), pickRandomIndex(player.getName()));
            } else {
                messageIndexes.put(player.getName(), 0);
            }
        }
        if (!showTicks.containsKey(player.getName())) {
            showTicks.put(player.getName(), 0);
        }
        if (!delayTicks.containsKey(player.getName())) {
            delayTicks.put(player.getName(), 0);
        }
        if (!blankFlags.containsKey(player.getName())) {
            blankFlags.put(player.getName(), false);
        }
        if (!broadcastPlayers.contains(player.getName())) {
            broadcastPlayers.add(player.getName());
        }
    }

    /**
     * Example with show_time 3 and time_between_messages 2: two passes raise showTicks to 2, the
     * next two set the blank flag and raise delayTicks to 2, and the fifth resets both and
     * advances the index. With time_between_messages 0, the third pass advances at once with no
     * blank pass.
     */
    public void startTimer() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Player all : Bukkit.getOnlinePlayers()) {
                if (broadcastPlayers.contains(all.getName())) {
                    // A permitted player is dropped with reset, so this loop ignores them until
                    // something re-adds them.
                    if (plugin.getConfig().getBoolean("Messages.bypass") && all.hasPermission("HeroAction.bypass")) {
                        removePlayer(all, true);
                    } else {

                        if (showTicks.get(all.getName()) == 0) {
                            playSound(all);
                        }

                        int messages_count = plugin.getConfig().getStringList("Messages.list").size();
                        int show_time = plugin.getConfig().getInt("Messages.show_time");

                        int time_between_messages = plugin.getConfig().getInt("Messages.time_between_messages");

                        // Once showTicks+1 reaches show_time, showTicks stays at that value for
                        // the whole pause, so the sound plays again only after the reset to 0.
                        if (showTicks.get(all.getName()) + 1 >= show_time) {
                            if (delayTicks.get(all.getName()) + 1 > time_between_messages) {
                                showTicks.put(all.getName(), 0);

                                // Both modes wrap to 0 after the last message, so with 3 messages
                                // index 2 goes to 0. Random mode draws only when the index is not
                                // at the end.
                                if (messageIndexes.get(all.getName()) + 1 >= messages_count) {
                                    messageIndexes.put(all.getName(), 0);
                                } else {
                                    if (plugin.getConfig().getBoolean("Messages.random")) {
                                        messageIndexes.put(all.getName(), pickRandomIndex(all.getName()));
                                    } else {
                                        messageIndexes.put(all.getName(), messageIndexes.get(all.getName()) + 1);
                                    }
                                }

                                delayTicks.put(all.getName(), 0);
                                blankFlags.put(all.getName(), false);
                            } else {
                                // pause between two messages: the action bar is shown blank
                                delayTicks.put(all.getName(), delayTicks.get(all.getName()) + 1);
                                blankFlags.put(all.getName(), true);
                            }
                        } else {
                            showTicks.put(all.getName(), showTicks.get(all.getName()) + 1);
                        }
                    }
                }
            }
        }, 0, 20L);
    }

    /**
     * The maps change only if the name was in the rotation. With reset false the counters survive
     * for a later addPlayer; with reset true the next addPlayer starts a fresh cycle.
     */
    public void removePlayer(Player player, boolean reset) {
        if (broadcastPlayers.contains(player.getName())) {
            broadcastPlayers.remove(player.getName());
            if (reset) {
                messageIndexes.remove(player.getName());
                showTicks.remove(player.getName());
                delayTicks.remove(player.getName());
                blankFlags.remove(player.getName());
            }
        }
    }

    /**
     * Broadcast text gets only %player% replaced and is sent only while the duration is above 0.
     * List messages are expanded before the blank check, and a paused player receives only a
     * colour code, so the bar looks empty. Opted-out players receive nothing outside a broadcast.
     */
    public void startDisplay() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            for (Player all : Bukkit.getOnlinePlayers()) {
                if (broadcastPlayers.contains(all.getName())) {
                    if (broadcasting) {
                        // Each is read once, since the countdown can clear both on another thread.
                        Integer duration = broadcastDuration;
                        String message = broadcastMessage;
                        if (duration != null && message != null && duration > 0) {
                            plugin.getApiHelper().sendActionBar(all, message.replace("%player%", all.getName()));
                        }
                    } else {
                        if (!plugin.getPlayerSettings().isIgnored(all.getName())) {
                            String msg = plugin.getConfig().getStringList("Messages.list").get(messageIndexes.get(all.getName()));
                            msg = replacePlaceholders(all, msg);
                            if (blankFlags.containsKey(all.getName()) && blankFlags.get(all.getName())) {
                                msg = "§f";
                            }
                            plugin.getApiHelper().sendActionBar(all, msg);
                        }
                    }
                }
            }
        }, 0, 1L);
    }

    public boolean onlyInCustomWorlds() {
        return plugin.getConfig().getBoolean("Messages.only_in_custom_worlds");
    }

    /**
     * Without a Custom_Worlds key, every world counts, so this check never excludes anyone.
     */
    public boolean isInCustomWorld(Player player) {
        if (plugin.getConfig().contains("Custom_Worlds")) {
            return plugin.getConfig().getStringList("Custom_Worlds").contains(player.getWorld().getName());
        }
        return true;
    }

    private void playSound(Player player) {
        // NONE disables the sound; any other value must name a Sound constant, or Sound.valueOf
        // throws IllegalArgumentException.
        if (!plugin.getConfig().getString("Messages.sound").equals("NONE")) {
            Sound sound = Sound.valueOf(plugin.getConfig().getString("Messages.sound"));
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        }
    }

    /**
     * Built-in tokens are replaced first, then PlaceholderAPI runs when enabled, then %rainbow%,
     * and & becomes § last, so colour codes from all of these sources are translated.
     */
    public String replacePlaceholders(Player player, String text) {
        text = text.replace("%player%", player.getName());
        text = text.replace("%world%", player.getWorld().getName());
        text = text.replace("%online%", String.valueOf(Bukkit.getOnlinePlayers().size()));

        text = text.replace("%max_players%", String.valueOf(Bukkit.getMaxPlayers()));

        text = text.replace("%date%", new SimpleDateFormat(plugin.getConfig().getString("Variables.Date")).format(new Date()));
        text = text.replace("%time%", new SimpleDateFormat(plugin.getConfig().getString("Variables.Time")).format(new Date()));

        if (text.contains("%total_memory%") || text.contains("%free_memory%") || text.contains("%used_memory%")) {
            final Runtime runtime = Runtime.getRuntime();
            // Dividing by 1024 twice gives whole megabytes, e.g. 3221225472 bytes gives 3072 MB;
            // used is total minus free of the truncated values.
            final long total_memory = runtime.totalMemory() / 1024L / 1024L;
            final long free_memory = runtime.freeMemory() / 1024L / 1024L;
            final long used_memory = total_memory - free_memory;

            text = text.replace("%total_memory%", total_memory + " MB");
            text = text.replace("%free_memory%", free_memory + " MB");
            text = text.replace("%used_memory%", used_memory + " MB");
        }

        if (text.contains("%health%")) {
            // Example: health 15 of 20 gives health 8, max_health 10 and unhealthy 2. Because
            // 7.5 has a fraction, health drops to 7, giving 7 healthy, 1 half and 2 unhealthy
            // symbols. Health 14 gives 7 healthy and 3 unhealthy.
            int health = (int) (player.getHealth() / 2D + 0.5);
            int max_health = (int) (player.getMaxHealth() / 2D);
            int unhealthy = max_health - health;
            boolean half_heart = (player.getHealth() / 2D) % 1 != 0;
            if (half_heart) {
                health--;
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < health; i++) {
                sb.append(plugin.getConfig().getString("Variables.Health.healthy"));
            }
            if (half_heart) {
                sb.append(plugin.getConfig().getString("Variables.Health.half_heart"));
            }
            for (int i = 0; i < unhealthy; i++) {
                sb.append(plugin.getConfig().getString("Variables.Health.unhealthy"));
            }
            text = text.replace("%health%", sb.toString());
        }

        if (text.contains("%food%")) {
            // The halving truncates, so food level 15 gives 7 full and 3 hunger symbols out of a
            // fixed 10.
            int food = (int) (player.getFoodLevel() / 2 + 0.5);
            int max_food = 10;
            int hunger = max_food - food;

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < food; i++) {
                sb.append(plugin.getConfig().getString("Variables.Food.full"));
            }
            for (int i = 0; i < hunger; i++) {
                sb.append(plugin.getConfig().getString("Variables.Food.hunger"));
            }
            text = text.replace("%food%", sb.toString());
        }

        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }

        if (text.contains("%rainbow%")) {
            // One colour is drawn per call and used for every occurrence; since startDisplay calls
            // this every tick, the colour can change each tick.
            int size = plugin.getConfig().getStringList("Variables.Rainbow").size();
            int randomNumber = random.nextInt(size);
            String random_color = plugin.getConfig().getStringList("Variables.Rainbow").get(randomNumber);
            text = text.replace("%rainbow%", random_color);
        }

        text = text.replace("&", "§");
        return text;
    }

    /**
     * Draws from 0 up to the list size and redraws recursively while the result equals the
     * player's current index, so the result differs from the current one. The list must not be
     * empty, since Random.nextInt rejects a bound of 0.
     */
    private int pickRandomIndex(String player) {
        var messages_count = plugin.getConfig().getStringList("Messages.list").size();

        int randomNumber = random.nextInt(messages_count);

        if (messages_count > 0 && messageIndexes.get(player) != null && randomNumber == messageIndexes.get(player)) {
            return pickRandomIndex(player);
        }

        return randomNumber;
    }

    public Main getPlugin() {
        return plugin;
    }

    /**
     * Returns the live collection rather than a copy; PlayerSettings.reload clears the rotation
     * through this and the following map getters.
     */
    public ArrayList<String> getPlayers() {
        return broadcastPlayers;
    }

    public HashMap<String, Integer> getMessageIndexes() {
        return messageIndexes;
    }

    public HashMap<String, Integer> getShowTicks() {
        return showTicks;
    }

    public HashMap<String, Integer> getDelayTicks() {
        return delayTicks;
    }

    public HashMap<String, Boolean> getBlankFlags() {
        return blankFlags;
    }

    public boolean getBroadcasting() {
        return broadcasting;
    }

    public Integer getBroadcastDuration() {
        return broadcastDuration;
    }

    public String getBroadcastMessage() {
        return broadcastMessage;
    }

    public BukkitTask getTask() {
        return task;
    }

    public Random getRandom() {
        return random;
    }

    public void setBroadcasting(boolean broadcast_enabled) {
        broadcasting = broadcast_enabled;
    }

    public void setBroadcastDuration(Integer broadcast_duration) {
        broadcastDuration = broadcast_duration;
    }

    public void setBroadcastMessage(String broadcast_message) {
        broadcastMessage = broadcast_message;
    }
}
