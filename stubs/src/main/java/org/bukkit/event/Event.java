/*
 * Stand-in for the Spigot API, not the real thing: the base of every event. Every event here can
 * be cancelled; the server heeds it only where the real one can be.
 */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
