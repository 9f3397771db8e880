/*
 * Keeps the action-bar manager's player list in step with joins, quits and world changes, and
 * honours the option that limits the bar to custom worlds.
 */
package cz.dralero.heroaction.listener;

import cz.dralero.heroaction.Main;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ActionBarListener implements Listener {

    private final Main plugin;

    public ActionBarListener(Main main) {

        this.plugin = main;

    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {

        Player p = e.getPlayer();

        // With the world limit on, a joining player is tracked only if already in a custom world;
        // otherwise every joining player is tracked.
        if (this.plugin.getActionBarManager().onlyInCustomWorlds()) {

            if (this.plugin.getActionBarManager().isInCustomWorld(p)) {

                this.plugin.getActionBarManager().addPlayer(p);

            }

        } else {

            this.plugin.getActionBarManager().addPlayer(p);

        }

    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {

        Player p = e.getPlayer();

        // Only tracked names are removed, each with reset set to true.
        if (this.plugin.getActionBarManager().getPlayers().contains(p.getName())) {

            this.plugin.getActionBarManager().removePlayer(p, true);

        }

    }

    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent e) {

        Player p = e.getPlayer();

        // Without the world limit, world changes are ignored because joining already tracked the
        // player. With it, entering a custom world adds the player and leaving one removes them,
        // each step guarded against repeating.
        if (this.plugin.getActionBarManager().onlyInCustomWorlds()) {

            if (this.plugin.getActionBarManager().isInCustomWorld(p)) {

                if (!this.plugin.getActionBarManager().getPlayers().contains(p.getName())) {

                    this.plugin.getActionBarManager().addPlayer(p);

                }

            } else {

                if (this.plugin.getActionBarManager().getPlayers().contains(p.getName())) {

                    this.plugin.getActionBarManager().removePlayer(p, true);

                }

            }

        }

    }

}
