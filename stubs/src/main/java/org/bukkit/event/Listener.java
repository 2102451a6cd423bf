/*
 * Stand-in for the Spigot API, not the real thing: a class whose @EventHandler methods the plug-in
 * manager calls.
 */
package org.bukkit.event;

public interface Listener {}
