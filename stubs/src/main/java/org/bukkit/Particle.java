/*
 * Stand-in for the Spigot API, not the real thing: the particles the plug-in names. The stand-in
 * server shows none.
 */
package org.bukkit;

public enum Particle {
    BLOCK, CLOUD, CRIT, DAMAGE_INDICATOR, ENCHANT, END_ROD, EXPLOSION, FLAME, HAPPY_VILLAGER, HEART,
    LARGE_SMOKE, PORTAL, REVERSE_PORTAL, SNOWFLAKE, SPLASH, SPORE_BLOSSOM_AIR, WITCH
}
