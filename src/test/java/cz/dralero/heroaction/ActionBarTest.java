/*
 * Checks the action-bar rotation as players see it: the order and timing of messages and pauses,
 * random order, sound, placeholders, and which players are tracked. Each test sets config values
 * in memory, joins players, advances the host's clock and reads what StandInPlayer recorded.
 */
package cz.dralero.heroaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.dralero.heroaction.managers.ConfigManager;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ActionBarTest extends PluginTest {

    /**
     * The sound each new message plays under the shipped config; a pause plays none.
     */
    private static final String SOUND = "ENTITY_EXPERIENCE_ORB_PICKUP";

    /**
     * The plug-in named PlaceholderAPI, for its enabled state alone.
     */
    public static class PlaceholderPlugin extends JavaPlugin {
    }

    /**
     * Three seconds per message and a two-second blank between them, set before Steve joins so the
     * first pass already uses them.
     */
    private StandInPlayer joinWithMessages(String... messages) {
        set("Messages.list", List.of(messages));
        set("Messages.show_time", 3);
        set("Messages.time_between_messages", 2);
        return server.join("Steve", "world");
    }

    @Test
    void rotationShowsEachMessageForShowTimeThenAPause() {
        StandInPlayer steve = joinWithMessages("A", "B", "C");

        // A shows from the join (tick 1) to the timer's third pass (tick 41); then each message
        // holds for 3 seconds and the pause for 2.
        server.tick(81);
        // At tick 81, A has ended at 41 and the blank has run from 41 to 80, so B has just come
        // in.
        assertEquals("B", steve.getActionBar());
        server.tick(59);
        assertEquals("B", steve.getActionBar());
        // Tick 140 was the last of B's 60 ticks; at 141 the pause shows as the bare colour code.
        server.tick(1);
        assertEquals("§f", steve.getActionBar());
        server.tick(179);

        // By tick 320, C has run from 181 and A is back at 281; four sounds, one for each message.
        assertEquals(List.of("A", "§f", "B", "§f", "C", "§f", "A"), steve.getActionBars());
        assertEquals(Collections.nCopies(4, SOUND), steve.getSounds());
    }

    @Test
    void noPauseWithoutTimeBetweenMessages() {
        StandInPlayer steve = joinWithMessages("A", "B");
        set("Messages.time_between_messages", 0);

        // The pause is turned off after the join: B follows A at 41, holds to 100, and A returns
        // at 101 with no blank between.
        server.tick(41);
        assertEquals("B", steve.getActionBar());
        server.tick(59);
        assertEquals("B", steve.getActionBar());
        server.tick(1);

        assertEquals(List.of("A", "B", "A"), steve.getActionBars());
    }

    @Test
    void randomNextMessageDiffersFromTheCurrentOne() {
        set("Messages.random", true);
        set("Messages.show_time", 1);
        set("Messages.time_between_messages", 0);
        set("Messages.list", List.of("A", "B", "C"));
        server.join("Steve", "world");

        // Every 20 ticks brings a new index; over 30 changes the random pick never repeats the one
        // just shown.
        int previous = plugin.getActionBarManager().getMessageIndexes().get("Steve");
        for (int second = 0; second < 30; second++) {
            server.tick(20);
            int current = plugin.getActionBarManager().getMessageIndexes().get("Steve");
            assertNotEquals(previous, current);
            previous = current;
        }
    }

    @Test
    void soundNoneIsSilent() {
        set("Messages.sound", "NONE");
        StandInPlayer steve = joinWithMessages("A", "B");

        server.tick(200);

        assertTrue(steve.getSounds().isEmpty());
    }

    @Test
    void placeholdersAreFilledIn() {
        set("Variables.Date", "yyyy");
        set("Variables.Time", "G");
        set("Variables.Health.healthy", "H");
        set("Variables.Health.half_heart", "h");
        set("Variables.Health.unhealthy", "-");
        set("Variables.Food.full", "F");
        set("Variables.Food.hunger", "-");
        set("Variables.Rainbow", List.of("&c"));
        // Alex's join makes %online% two.
        StandInPlayer steve = joinWithMessages("%player% %world% %online% %max_players% %date% %time% %total_memory% %free_memory% %used_memory% %health% %food% %rainbow%x &aok");
        steve.setHealth(15);
        steve.setFoodLevel(15);
        server.join("Alex", "world");

        server.tick(1);
        // Of ten symbols, health 15 gives seven H and a half heart, and food 15 gives seven F with
        // no half step; yyyy prints the year, G the era, and &c and &a become § codes.
        assertTrue(steve.getActionBar().matches("Steve world 2 20 \\d{4} AD \\d+ MB \\d+ MB \\d+ MB HHHHHHHh-- FFFFFFF--- §cx §aok"), steve.getActionBar());
        steve.setHealth(14);
        server.tick(1);

        // At 14 health the half heart is gone, redrawn on the next tick.
        assertTrue(steve.getActionBar().contains(" HHHHHHH--- "), steve.getActionBar());
    }

    @Test
    void placeholderApiRunsOnlyWhileItIsEnabled() throws Exception {
        StandInPlayer steve = joinWithMessages("%player_name%");
        server.tick(1);
        assertEquals("%player_name%", steve.getActionBar());

        // Minimal plugin.yml text that lets the host load and enable a plug-in named
        // PlaceholderAPI; the next tick then fills %player_name%.
        String yml = "name: PlaceholderAPI\nversion: 1\nmain: " + PlaceholderPlugin.class.getName();
        server.enable(server.load(new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes())), getClass().getClassLoader()));
        server.tick(1);

        assertEquals("Steve", steve.getActionBar());
    }

    @Test
    void joiningAndQuittingEnterAndLeaveTheRotation() {
        server.join("Steve", "world");
        assertTrue(plugin.getActionBarManager().getPlayers().contains("Steve"));

        // Leaving drops the player from the tracked set at once, with no tick needed.
        server.dispatch("quit Steve");

        assertFalse(plugin.getActionBarManager().getPlayers().contains("Steve"));
    }

    @Test
    void onlyInCustomWorldsTracksPlayersThere() {
        set("Messages.only_in_custom_worlds", true);
        set("Custom_Worlds", List.of("arena"));
        StandInPlayer steve = server.join("Steve", "world");
        server.tick(40);
        assertTrue(steve.getActionBars().isEmpty());

        // Entering arena starts the bar within a tick; leaving it untracks the player at once, and
        // joining straight into arena is tracked.
        server.dispatch("world Steve arena");
        server.tick(1);
        assertFalse(steve.getActionBars().isEmpty());
        server.dispatch("world Steve world");
        assertFalse(plugin.getActionBarManager().getPlayers().contains("Steve"));
        server.join("Alex", "arena");
        assertTrue(plugin.getActionBarManager().getPlayers().contains("Alex"));

        // Without Custom_Worlds, every world counts.
        set("Custom_Worlds", null);
        server.join("Bob", "world");
        assertTrue(plugin.getActionBarManager().getPlayers().contains("Bob"));
    }

    @Test
    void bypassKeepsPermittedPlayersOutOnlyWhileOn() {
        set("Messages.bypass", true);
        StandInPlayer steve = joinWithMessages("A", "B");
        server.tick(1);
        // The permission comes after the first bar; within a second Steve is untracked and never
        // sees B.
        server.dispatch("perm Steve HeroAction.bypass");
        server.tick(20);
        assertFalse(plugin.getActionBarManager().getPlayers().contains("Steve"));
        server.tick(100);
        assertEquals(List.of("A"), steve.getActionBars());

        set("Messages.bypass", false);
        // Without bypass, the same permission keeps no one out.
        server.join("Bob", "world");
        server.dispatch("perm Bob HeroAction.bypass");
        server.tick(100);

        assertTrue(plugin.getActionBarManager().getPlayers().contains("Bob"));
    }

    @Test
    void ignoredPlayersGetNoMessagesOnlyWhileToggleable() {
        // Steve is on data.yml's ignore list before he joins.
        plugin.getConfigManager().getConfig(ConfigManager.MessageFile.DATA).set("IgnoreMessages", List.of("Steve"));
        StandInPlayer steve = server.join("Steve", "world");
        server.tick(100);
        assertTrue(steve.getActionBars().isEmpty());

        set("Messages.toggleable_messages", false);
        // With toggling disabled, the ignore list stops counting on the next tick.
        server.tick(1);

        assertFalse(steve.getActionBars().isEmpty());
    }
}
