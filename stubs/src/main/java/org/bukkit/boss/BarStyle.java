/*
 * Stand-in for the Spigot API, not the real thing: boss bar styles the plug-in names.
 */
package org.bukkit.boss;

public enum BarStyle { SOLID, SEGMENTED_10 }
