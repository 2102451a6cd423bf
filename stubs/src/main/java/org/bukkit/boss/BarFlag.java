/*
 * Stand-in for the Spigot API, not the real thing: boss bar flags (the plug-in passes none).
 */
package org.bukkit.boss;

public enum BarFlag { DARKEN_SKY }
