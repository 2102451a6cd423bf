/*
 * Stand-in for the Spigot API, not the real thing: something shot, with the entity that shot it.
 */
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {
    private LivingEntity shooter;

    public Projectile(EntityType type, Location at) { super(type, at); }

    public LivingEntity getShooter() { return shooter; }
    public void setShooter(LivingEntity shooter) { this.shooter = shooter; }

    @Override
    public double getHeight() { return 0.3; }
}
