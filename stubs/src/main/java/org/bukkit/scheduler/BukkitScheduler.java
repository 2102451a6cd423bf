/*
 * Stand-in for the Spigot API, not the real thing: tasks run by server ticks and by nothing else.
 * A delay counts ticks from now (at least one); each tick runs the due tasks by due tick, then by
 * id, and a timer comes again after its period.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(task, 1, 0); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, Math.max(1, period)); }

    public void cancelTask(int id) {
        for (BukkitTask t : tasks) if (t.getTaskId() == id) t.cancel();
    }

    public void cancelTasks() { tasks.forEach(BukkitTask::cancel); }
    public long getCurrentTick() { return currentTick; }

    private BukkitTask schedule(Runnable body, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** One tick: every task due by now runs once, and a task that fails is reported, not fatal. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = new ArrayList<>();
        for (BukkitTask t : tasks) if (!t.cancelled && t.due <= currentTick) due.add(t);
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.due).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due += t.period;
            else t.cancel();
            try { t.body.run(); } catch (RuntimeException ex) { Bukkit.getServer().error("task " + t.getTaskId(), ex); }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
