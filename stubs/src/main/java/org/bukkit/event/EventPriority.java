/*
 * Stand-in for the Spigot API, not the real thing: handlers run from LOWEST to MONITOR.
 */
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
