/*
 * A plain stand-in for a Minecraft server, which can't be had here: it loads plug-ins the way a
 * real server does and lets players join, move, type commands and quit, but has no world, network
 * or client. Run in a folder that holds plugins/, it loads each plugins/*.jar by its plugin.yml
 * through a class loader of its own, gives it the data folder plugins/<name>/, enables it, then
 * ticks 20 times a second and takes console lines from standard input (see dispatch). Tests use
 * the same class: load a plug-in from their class path, enable it, add players, tick, dispatch.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {

    private static final Logger LOG = Logger.getLogger("Server");

    private final File folder;
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final List<String> consoleMessages = new ArrayList<>();

    /**
     * The console has every permission and prints what it gets.
     */
    private final ConsoleCommandSender console = new ConsoleCommandSender() {

        @Override
        public void sendMessage(String message) {
            consoleMessages.add(message);
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * A server in the given folder; it becomes the one that Bukkit's static methods reach.
     */
    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /**
     * Loads the plug-in whose plugin.yml the class loader holds.
     */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml");
            }
            return load(new PluginDescriptionFile(in), loader);
        }
    }

    public JavaPlugin load(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(folder, "plugins/" + description.getName()));
        pluginManager.addPlugin(plugin);
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        LOG.info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        pluginManager.setEnabled(plugin, true);
        plugin.onEnable();
    }

    /**
     * Calls onDisable, then cancels the plug-in's tasks and drops its listeners.
     */
    public void disable(JavaPlugin plugin) {
        LOG.info("Disabling " + plugin.getDescription().getName());
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.setEnabled(plugin, false);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /**
     * Runs one console line:
     * "/<command> <args>" as the console; "join <player> [world]" (in "world" unless named);
     * "quit <player>"; "world <player> <world>" moves the player; "perm <player> <node>" grants a
     * permission; "<player> /<command> <args>" as typed by that player.
     */
    public void dispatch(String line) {
        String[] words = line.trim().split(" ");
        StandInPlayer player = words.length > 1 ? players.get(words[1]) : null;
        if (line.startsWith("/")) {
            runCommand(console, line.substring(1));
        } else if (words[0].equals("join") && words.length > 1) {
            join(words[1], words.length > 2 ? words[2] : "world");
        } else if (words[0].equals("quit") && player != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(player.getName());
            LOG.info(player.getName() + " left the game");
        } else if (words[0].equals("world") && player != null && words.length > 2) {
            player.setWorld(world(words[2]));
            pluginManager.callEvent(new PlayerChangedWorldEvent(player));
        } else if (words[0].equals("perm") && player != null && words.length > 2) {
            player.addPermission(words[2]);
        } else if (players.containsKey(words[0]) && words.length > 1 && words[1].startsWith("/")) {
            // As on a real server, listeners see the command first and may cancel it.
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(players.get(words[0]), line.substring(line.indexOf('/')));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                runCommand(event.getPlayer(), event.getMessage().substring(1));
            }
        } else {
            LOG.warning("Unknown console line, or no such player: " + line);
        }
    }

    public StandInPlayer join(String name, String world) {
        StandInPlayer player = new StandInPlayer(name, world(world));
        players.put(name, player);
        LOG.info(name + " joined the game in " + world);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, key -> () -> key);
    }

    /**
     * The command's name matches in any case; it runs only while its plug-in is enabled.
     */
    private void runCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = ((JavaPlugin) plugin).getCommand(words[0]);
            if (command != null && pluginManager.isPluginEnabled(plugin.getDescription().getName())) {
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command.");
    }

    public StandInPlayer getPlayer(String name) {
        return players.get(name);
    }

    public List<String> getConsoleMessages() {
        return consoleMessages;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Runs the server in the current folder until the console line "stop", which disables the
     * plug-ins and ends it. Console lines run on the tick thread, between two ticks.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."));
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            plugins.add(server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader())));
        }
        for (JavaPlugin plugin : plugins) {
            server.enable(plugin);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Cannot read the console", e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long start = System.currentTimeMillis();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (line.trim().equals("stop")) {
                    for (JavaPlugin plugin : plugins) {
                        server.disable(plugin);
                    }
                    return;
                }
                try {
                    server.dispatch(line);
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "Line failed: " + line, e);
                }
            }
            server.tick(1);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }
}
