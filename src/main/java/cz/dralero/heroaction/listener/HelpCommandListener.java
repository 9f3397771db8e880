/*
 * Shows the HeroAction help screen. The preprocess handler catches a player's bare /HeroAction
 * before the command runs and answers with showHelp, which HeroActionCommand also calls for the
 * console. Players get clickable chat components, while other senders get the same lines as plain
 * text. The version shown is read from the plugin registered under the name HeroAction.
 */
package cz.dralero.heroaction.listener;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

public class HelpCommandListener implements Listener {

    /**
     * MONITOR priority makes this run after other handlers, and ignoreCancelled skips commands
     * they have already cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent e) {

        Player p = e.getPlayer();
        // Drops the leading slash and splits on spaces, so "/heroaction" matches
        // case-insensitively. "/HeroAction reload" has two parts and is left to the command
        // executor.
        String message = e.getMessage().substring(1);
        String[] split = message.split(" ");
        String command = split[0];

        if (command.equalsIgnoreCase("HeroAction") && split.length == 1) {

            // Cancelling stops the server from also dispatching the command, so the help is not
            // followed by HeroActionCommand's own handling.
            e.setCancelled(true);

            showHelp(p);

        }

    }

    // Sends the plugin help, clickable for players

    public void showHelp(CommandSender sender) {

        PluginManager pm = Bukkit.getPluginManager();
        // Relies on the plugin being registered under exactly this name. The version string is
        // printed as plugin.yml gives it, so "2.0.1" shows too.
        Plugin pl = pm.getPlugin("HeroAction");
        PluginDescriptionFile desc = pl.getDescription();
        String currentVersion = desc.getVersion();

        // The same line opens and closes the help block.
        sender.sendMessage("§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■");
        sender.sendMessage("");
        sender.sendMessage("                 §2§lHeroAction §cv" + currentVersion);
        sender.sendMessage("§6§lSpigotMC: §fhttps://plugin.example/");
        sender.sendMessage("");
        sender.sendMessage("                    §6§lCommands:");

        // Each player line is a component whose hover repeats the command text. Reload and toggle
        // run at once when clicked, while broadcast only puts its prefix into the chat box,
        // because it still needs a duration and text.
        if (sender instanceof Player) {

            Player p = (Player) sender;

            TextComponent reload = new TextComponent("§a/HeroAction reload");
            reload.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§a/HeroAction reload").create()));
            reload.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/HeroAction reload"));

            TextComponent reload_result = new TextComponent("");
            reload_result.addExtra(new TextComponent("  "));
            reload_result.addExtra(reload);
            // The bracketed permission names match the ones HeroActionCommand checks; toggle needs
            // none.
            reload_result.addExtra(new TextComponent(" §fReload configuration file §c[HeroAction.reload]"));

            p.spigot().sendMessage(reload_result);

            TextComponent broadcast = new TextComponent("§a/HeroAction broadcast <duration> <text>");
            broadcast.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§a/HeroAction broadcast <duration> <text>").create()));
            broadcast.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/HeroAction broadcast "));

            TextComponent broadcast_result = new TextComponent("");
            broadcast_result.addExtra(new TextComponent("  "));
            broadcast_result.addExtra(broadcast);
            broadcast_result.addExtra(new TextComponent(" §fBroadcast message §c[HeroAction.broadcast]"));

            p.spigot().sendMessage(broadcast_result);

            TextComponent toggle = new TextComponent("§a/HeroAction toggle");
            toggle.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§a/HeroAction toggle").create()));
            toggle.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/HeroAction toggle"));

            TextComponent toggle_result = new TextComponent("");
            toggle_result.addExtra(new TextComponent("  "));
            toggle_result.addExtra(toggle);
            toggle_result.addExtra(new TextComponent(" §fEnable or disable show messages"));

            p.spigot().sendMessage(toggle_result);

        } else {

            // Plain-text form for non-players, with the same wording but no clicks or hovers.
            sender.sendMessage("  §a/HeroAction reload §fReload configuration file §c[HeroAction.reload]");
            sender.sendMessage("  §a/HeroAction broadcast <duration> <text> §fBroadcast message §c[HeroAction.broadcast]");
            sender.sendMessage("  §a/HeroAction toggle §fEnable or disable show messages");

        }

        sender.sendMessage("");

        // For players the credit line is clickable and opens a web page; other senders get it as
        // plain text.
        if (sender instanceof Player) {

            Player p = (Player) sender;

            TextComponent created_by = new TextComponent("§f§lCreated with §4❤ §f§lby §a§lExampleDev");
            created_by.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("§eClick to show my others plugins. :)").create()));
            created_by.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://author.example/"));

            TextComponent created_by_result = new TextComponent("");
            created_by_result.addExtra(new TextComponent("       "));
            created_by_result.addExtra(created_by);

            p.spigot().sendMessage(created_by_result);

        } else {

            sender.sendMessage("       §f§lCreated with §4❤ §f§lby §a§lExampleDev");

        }

        sender.sendMessage("");
        sender.sendMessage("§8■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■■");

    }

}
