/*
 * Handles /HeroAction subcommands: reload re-reads player settings, broadcast pushes a timed
 * message to every online player's action bar, and toggle flips whether the sending player ignores
 * messages. Every reply is built the same way, from the PlayerSettings prefix plus a string from
 * the MESSAGES file with & turned into § colour codes, so each key used here must exist there.
 * Permissions are checked per subcommand. The paths that end a reload, broadcast or toggle return
 * true, so the server sends no usage line after them; the early refusals, the help and an unknown
 * subcommand return false.
 */
package cz.dralero.heroaction.command;

import cz.dralero.heroaction.Main;
import cz.dralero.heroaction.managers.ConfigManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class HeroActionCommand implements CommandExecutor {

    private final Main plugin;

    public HeroActionCommand(Main main) {

        this.plugin = main;

    }

    /**
     * Subcommand names match case-insensitively; an unknown subcommand falls through and sends
     * nothing.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        // Without arguments the console gets the help
        if (args.length == 0) {

            // A player typing bare /HeroAction is intercepted by HelpCommandListener before this
            // runs, so only the console needs help from this branch; a player reaching it receives
            // nothing.
            if (sender instanceof ConsoleCommandSender) {

                this.plugin.getHelpListener().showHelp(sender);

            }

        } else {

            // Reload command
            if (args[0].equalsIgnoreCase("reload")) {

                if (sender.hasPermission("HeroAction.reload")) {

                    // Only PlayerSettings is reloaded; API.reloadConfig calls the same method.
                    this.plugin.getPlayerSettings().reload();

                    sender.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("config-reloaded").replace("&", "§"));

                } else {

                    sender.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("no-permissions").replace("&", "§"));

                }

                return true;

            } else if (args[0].equalsIgnoreCase("broadcast")) {

                if (sender.hasPermission("HeroAction.broadcast")) {

                    // Check arguments
                    if (args.length < 3) {

                        sender.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("broadcast-usage").replace("&", "§"));

                        return false;

                    }

                    // Check number: whole and within the int range
                    if (!StringUtils.isNumeric(args[1]) || NumberUtils.toInt(args[1], -1) < 0) {

                        sender.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("argument-is-not-integer").replace("&", "§").replace("%args%", args[1]));

                        return false;

                    }

                    // Create variables
                    Integer time = Integer.parseInt(args[1]);
                    StringBuilder sb = new StringBuilder();

                    // Rejoins the remaining arguments with single spaces. The arguments broadcast,
                    // 5, Hello, world give the text "Hello world" and a time of 5. A space is
                    // added only when another word follows, so there is no trailing space.
                    for (int i = 2; i < args.length; i++) {

                        sb.append(args[i]);

                        if ((i + 1) != args.length) {

                            sb.append(" ");

                        }

                    }

                    String text = sb.toString();

                    // Replace placeholders
                    if (sender instanceof Player) {

                        text = this.plugin.getActionBarManager().replacePlaceholders((Player) sender, text);

                    } else {

                        text = text.replace("&", "§");

                    }

                    // Broadcast message
                    this.plugin.getActionBarManager().setBroadcastDuration(time);
                    this.plugin.getActionBarManager().setBroadcastMessage(text);
                    this.plugin.getActionBarManager().setBroadcasting(true);

                    for (Player all : Bukkit.getOnlinePlayers()) {

                        // Membership is checked by name, so players already tracked are not added
                        // twice.
                        if (!this.plugin.getActionBarManager().getPlayers().contains(all.getName())) {

                            this.plugin.getActionBarManager().addPlayer(all);

                        }

                    }

                    // Start action bar
                    this.plugin.getActionBarManager().start();

                    // Success
                    sender.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("broadcast-message").replace("&", "§").replace("%text%", text).replace("%time%", String.valueOf(time)));

                } else {

                    sender.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("no-permissions").replace("&", "§"));

                }

                return true;

            } else if (args[0].equalsIgnoreCase("toggle")) {

                if (sender instanceof Player) {

                    Player p = (Player) sender;

                    // When Messages.toggleable_messages is false or missing, toggling is refused
                    // for everyone.
                    if (!this.plugin.getConfig().getBoolean("Messages.toggleable_messages")) {

                        p.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("feature-disabled").replace("&", "§"));

                        return false;

                    }

                    // The ignored flag is keyed by player name and simply inverted; the reply
                    // tells the player which state they are now in.
                    if (this.plugin.getPlayerSettings().isIgnored(p.getName())) {

                        this.plugin.getPlayerSettings().setIgnored(p.getName(), false);

                        p.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("toggle-show").replace("&", "§"));

                    } else {

                        this.plugin.getPlayerSettings().setIgnored(p.getName(), true);

                        p.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("toggle-hide").replace("&", "§"));

                    }

                } else {

                    sender.sendMessage(this.plugin.getPlayerSettings().getPrefix() + this.plugin.getConfigManager().getConfig(ConfigManager.MessageFile.MESSAGES).getString("send-from-console").replace("&", "§"));

                }

                return true;

            }

        }

        return false;

    }

}
