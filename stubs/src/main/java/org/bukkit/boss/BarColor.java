/*
 * Stand-in for the Spigot API, not the real thing: boss bar colours the plug-in names.
 */
package org.bukkit.boss;

public enum BarColor { BLUE, PURPLE, RED }
