/*
 * Stand-in for the Spigot API, not the real thing: a hostile mob (zombie, skeleton, creeper ...).
 */
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends LivingEntity {
    public Monster(EntityType type, Location at) { super(type, at); }
}
