/*
 * Stand-in for the Spigot API, not the real thing: the potion effects the plug-in names.
 */
package org.bukkit.potion;

public enum PotionEffectType {
    ABSORPTION, BLINDNESS, DARKNESS, FIRE_RESISTANCE, GLOWING, JUMP_BOOST, POISON, RESISTANCE, SLOWNESS,
    SLOW_FALLING, SPEED, WEAKNESS, WITHER
}
