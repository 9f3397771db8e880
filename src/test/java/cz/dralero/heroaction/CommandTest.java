/*
 * Runs /HeroAction and the static API against the enabled plug-in and checks replies, bars and log
 * lines. server.dispatch runs a line as a player when it starts with the name, as the console when
 * it starts with the slash, and otherwise as a host command such as perm or world. Some tests edit
 * the data files on disk and then reload or restart to see what the plug-in reads back.
 */
package cz.dralero.heroaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.dralero.heroaction.api.API;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CommandTest extends PluginTest {

    /**
     * The messages.yml prefix with its & codes turned into §, which starts every reply.
     */
    private static final String PREFIX = "§8[§2§lHeroAction§8] ";

    /**
     * The newest entry; an empty list throws.
     */
    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    /**
     * Changes a data file on disk; the plug-in sees the change only after a reload or restart.
     */
    private void edit(String file, String from, String to) throws Exception {
        Path path = dataFile(file).toPath();
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    @Test
    void helpIsClickableForPlayersAndPlainAtTheConsole() {
        StandInPlayer steve = server.join("Steve", "world");

        // Lower case from Steve and mixed case from the console both reach the help.
        server.dispatch("Steve /heroaction");
        server.dispatch("/HeroAction");

        assertTrue(steve.getMessages().contains("                 §2§lHeroAction §cv2.0"));
        // A player's lines carry click actions: most run their command, while broadcast only
        // suggests it so the rest can be typed.
        assertTrue(steve.getMessages().contains("  §a/HeroAction reload §fReload configuration file §c[HeroAction.reload] (click: RUN_COMMAND /HeroAction reload)"));
        assertTrue(steve.getMessages().contains("  §a/HeroAction broadcast <duration> <text> §fBroadcast message §c[HeroAction.broadcast] (click: SUGGEST_COMMAND /HeroAction broadcast )"));
        assertTrue(steve.getMessages().contains("  §a/HeroAction toggle §fEnable or disable show messages (click: RUN_COMMAND /HeroAction toggle)"));
        // The console gets the same lines with no click action.
        assertTrue(server.getConsoleMessages().contains("                 §2§lHeroAction §cv2.0"));
        assertTrue(server.getConsoleMessages().contains("  §a/HeroAction toggle §fEnable or disable show messages"));
    }

    @Test
    void reloadReadsTheFilesAgainAndRestartsTheRotation() throws Exception {
        StandInPlayer steve = server.join("Steve", "world");
        // 150 ticks take the rotation past its first message before the files change.
        server.tick(150);
        edit("messages.yml", "&8[&2&lHeroAction&8]", "&9[New]");
        edit("config.yml", "&aWelcome, &e%player%&a!", "Reloaded");

        // The reply already uses the new prefix, and a tick later Steve sees the edited welcome
        // message, so the rotation starts over.
        server.dispatch("/HeroAction reload");
        server.tick(1);

        assertEquals("§9[New] §aThe configuration was reloaded.", last(server.getConsoleMessages()));
        assertEquals("Reloaded", steve.getActionBar());
    }

    @Test
    void broadcastShowsTheTextForItsDurationThenTheRotationComesBack() {
        set("Messages.list", List.of("A"));
        StandInPlayer steve = server.join("Steve", "world");
        StandInPlayer alex = server.join("Alex", "nether");
        server.tick(1);

        // Each player gets their own %player%; a duration of 2 seconds means 40 ticks still show
        // the text and 30 more bring A back.
        server.dispatch("/HeroAction broadcast 2 &aHi %player%");
        server.tick(40);
        assertEquals("§aHi Steve", steve.getActionBar());
        assertEquals("§aHi Alex", alex.getActionBar());
        server.tick(30);

        // The console's confirmation colours the text but leaves its placeholders as typed.
        assertEquals(PREFIX + "§aBroadcasting §f§aHi %player% §afor §f2 §aseconds.", last(server.getConsoleMessages()));
        assertEquals(List.of("A", "§aHi Steve", "A"), steve.getActionBars());
        assertEquals(List.of("A", "§aHi Alex", "A"), alex.getActionBars());

        // A broadcast that replaces a running one reaches players outside Custom_Worlds too.
        set("Messages.only_in_custom_worlds", true);
        server.dispatch("/HeroAction broadcast 5 One");
        server.tick(20);
        server.dispatch("/HeroAction broadcast 5 Two");
        server.tick(1);
        assertEquals("Two", alex.getActionBar());
    }

    @Test
    void broadcastRefusesBadArgumentsAndPlayersWithoutPermission() {
        StandInPlayer steve = server.join("Steve", "world");

        // Missing text, a duration that is not a number, and a player without the broadcast or
        // reload permission each get their own reply, and none of them starts a broadcast.
        server.dispatch("/HeroAction broadcast 5");
        assertEquals(PREFIX + "§cUsage: /HeroAction broadcast <duration> <text>", last(server.getConsoleMessages()));
        server.dispatch("/HeroAction broadcast five Hi");
        assertEquals(PREFIX + "§cfive is not a whole number.", last(server.getConsoleMessages()));
        server.dispatch("Steve /HeroAction broadcast 5 Hi");
        assertEquals(PREFIX + "§cYou do not have permission to do that.", last(steve.getMessages()));
        server.dispatch("Steve /HeroAction reload");
        assertEquals(PREFIX + "§cYou do not have permission to do that.", last(steve.getMessages()));
        assertFalse(plugin.getActionBarManager().getBroadcasting());

        // A player's broadcast has the sender's placeholders filled in.
        server.dispatch("perm Steve HeroAction.broadcast");
        // Alex joins later and in nether, yet sees world: the text was filled once, from the
        // sender.
        server.dispatch("Steve /HeroAction broadcast 5 &a%world%");
        server.join("Alex", "nether");
        server.tick(1);
        assertEquals("§aworld", server.getPlayer("Alex").getActionBar());
    }

    @Test
    void toggleHidesAndShowsTheMessagesAndIsKeptAfterARestart() throws Exception {
        StandInPlayer steve = server.join("Steve", "world");

        server.dispatch("Steve /HeroAction toggle");
        server.tick(200);
        assertEquals(PREFIX + "§cThe messages are hidden.", last(steve.getMessages()));
        assertTrue(steve.getActionBars().isEmpty());
        // The hidden state outlasts a restart on the same folder, so it is kept on disk.
        restart();
        steve = server.join("Steve", "world");
        server.tick(200);
        assertTrue(steve.getActionBars().isEmpty());

        // A second toggle brings the bar back on the next tick.
        server.dispatch("Steve /HeroAction toggle");
        server.tick(1);

        assertEquals(PREFIX + "§aThe messages are shown again.", last(steve.getMessages()));
        assertFalse(steve.getActionBars().isEmpty());
    }

    @Test
    void toggleIsRefusedWhenDisabledAndFromTheConsole() {
        StandInPlayer steve = server.join("Steve", "world");
        set("Messages.toggleable_messages", false);

        // The player is refused because toggling is off, and the console because only players may
        // toggle.
        server.dispatch("Steve /HeroAction toggle");
        server.dispatch("/HeroAction toggle");

        assertEquals(PREFIX + "§cThis feature is disabled.", last(steve.getMessages()));
        assertEquals(PREFIX + "§cOnly a player can use this command.", last(server.getConsoleMessages()));
    }

    @Test
    void staticApiDrivesTheRotation() {
        set("Messages.list", List.of("A", "B", "C"));
        set("Messages.show_time", 1);
        set("Messages.time_between_messages", 0);
        StandInPlayer steve = server.join("Steve", "world");
        StandInPlayer alex = server.join("Alex", "nether");
        server.tick(21);
        assertEquals(PREFIX, API.getPrefix());
        // Under the shipped Custom_Worlds, world counts and nether does not.
        assertTrue(API.isInCustomWorld(steve));
        assertFalse(API.isInCustomWorld(alex));

        // Stopping without a reset freezes the bar on C and keeps index 2 for startActionBar to
        // resume from; with a reset, the index goes back to 0.
        API.stopActionBar(steve, false);
        server.tick(40);
        assertEquals("C", steve.getActionBar());
        API.startActionBar(steve);
        assertEquals(2, plugin.getActionBarManager().getMessageIndexes().get("Steve"));
        API.stopActionBar(steve, true);
        API.startActionBar(steve);
        assertEquals(0, plugin.getActionBarManager().getMessageIndexes().get("Steve"));

        // An API broadcast reaches the bar with its & code untranslated.
        API.broadcastMessage("&aHi", 1);
        server.tick(1);
        assertEquals("&aHi", alex.getActionBar());

        // Reloading reads config.yml from disk again, replacing the in-memory show_time 1 with the
        // file's 5.
        API.reloadConfig();
        assertEquals(5, plugin.getConfig().getInt("Messages.show_time"));
    }

    @Test
    void updateCheckComparesTheNewestVersionWithPluginYml() throws Exception {
        List<String> log = new ArrayList<>();
        // Gathers the plug-in logger's messages; it is removed in finally because Logger.getLogger
        // hands every test the same logger.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("HeroAction");
        logger.addHandler(handler);
        try {
            // Set after enable, which resets updateAnswer to null; the answer is read on the
            // following tick.
            updateAnswer = "2.1";
            server.tick(1);
            assertTrue(log.contains("There is a newer version available: 2.1, you're on: 2.0"), log.toString());
            restart();
            updateAnswer = "2.0";
            server.tick(1);
            assertTrue(log.contains("Your server is running the latest version of HeroAction."), log.toString());
            restart();
            // No answer is set after this restart, so the request throws IOException and its
            // message, unreachable, is logged.
            server.tick(1);
            assertTrue(log.contains("Cannot look for updates: unreachable"), log.toString());

            // With checking off, a restart makes no request and logs no check.
            edit("config.yml", "check_for_updates: true", "check_for_updates: false");
            int requests = updateRequests;
            log.clear();
            restart();
            server.tick(1);
            assertEquals(requests, updateRequests);
            assertFalse(log.contains("Checking for Updates..."));
        } finally {
            logger.removeHandler(handler);
        }
    }
}
