/*
 * Stand-in server's scheduler (the Bukkit API's BukkitScheduler). Every task, "async" ones too,
 * runs on the tick thread, in the order it was scheduled, when its tick comes.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period);
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(delay, 0), period);
        tasks.add(task);
        return task;
    }

    /**
     * Runs every task that is due. A delay of 0 or 1 runs at the next tick; a repeating task then
     * runs every period ticks until it is cancelled. A task that throws is logged and stays.
     */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (!task.cancelled && task.nextRun <= currentTick) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancel();
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    Logger.getLogger("Server").log(Level.SEVERE, "A task of " + task.plugin.getDescription().getName() + " failed", e);
                }
            }
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    private static class Task implements BukkitTask {

        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private boolean cancelled;

        Task(Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
