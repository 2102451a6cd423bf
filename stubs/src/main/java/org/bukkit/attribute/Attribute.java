/*
 * Stand-in for the Spigot API, not the real thing: the attributes of Minecraft 1.21.1 that the
 * plug-in names, with their 1.21.1 names (so "SCALE" is not one of them).
 */
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_ATTACK_DAMAGE, GENERIC_MOVEMENT_SPEED, GENERIC_SCALE
}
