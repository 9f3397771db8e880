/*
 * Static entry points for other plugins; every method hands off to the managers of the Main
 * instance stored by the constructor.
 */
package cz.dralero.heroaction.api;

import cz.dralero.heroaction.Main;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

// You can call actionbar API by calling API.method();

public class API {

    /**
     * Set when Main.onEnable constructs API. Every static method dereferences it, so they work
     * only after the plugin is enabled.
     */
    private static Main main;

    public API(Main main) {

        API.main = main;

    }

    public static String getPrefix() {

        return main.getPlayerSettings().getPrefix();

    }

    public static void startActionBar(Player p) {

        main.getActionBarManager().addPlayer(p);

    }

    public static void stopActionBar(Player p, boolean reset) {

        main.getActionBarManager().removePlayer(p, reset);

    }

    public static void reloadConfig() {

        main.getPlayerSettings().reload();

    }

    /**
     * Same steps as the broadcast subcommand, but the message is used exactly as given, with no
     * placeholder or & conversion.
     */
    public static void broadcastMessage(String message, Integer time) {

        main.getActionBarManager().setBroadcastDuration(time);
        main.getActionBarManager().setBroadcastMessage(message);
        main.getActionBarManager().setBroadcasting(true);

        for (Player all : Bukkit.getOnlinePlayers()) {

            if (!main.getActionBarManager().getPlayers().contains(all.getName())) {

                main.getActionBarManager().addPlayer(all);

            }

        }

        main.getActionBarManager().start();

    }

    public static Boolean isInCustomWorld(Player player) {

        return main.getActionBarManager().isInCustomWorld(player);

    }

}
