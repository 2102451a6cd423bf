/*
 * Stand-in for the Spigot API, not the real thing: a task the scheduler holds, by its id.
 */
package org.bukkit.scheduler;

public class BukkitTask {
    private final int taskId;
    final Runnable body;
    final long period;
    long due;
    boolean cancelled;

    BukkitTask(int taskId, Runnable body, long due, long period) { this.taskId = taskId; this.body = body; this.due = due; this.period = period; }

    public int getTaskId() { return taskId; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }
}
