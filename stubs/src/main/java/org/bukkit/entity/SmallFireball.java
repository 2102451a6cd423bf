/*
 * Stand-in for the Spigot API, not the real thing: a small fireball. Each tick it flies by its
 * velocity; it hits the first living entity other than its shooter within a block (5 damage from
 * the fireball, and fire when incendiary) and is gone on a hit, in the ground or after 100 ticks.
 */
package org.bukkit.entity;

import org.bukkit.Location;

public class SmallFireball extends Projectile {
    private boolean incendiary = true;
    private float yield = 1f;
    private int age;

    public SmallFireball(Location at) { super(EntityType.SMALL_FIREBALL, at); }

    public void setIsIncendiary(boolean value) { incendiary = value; }
    public void setYield(float value) { yield = value; }
    public float getYield() { return yield; }

    @Override
    public void tick() {
        super.tick();
        teleport(getLocation().add(getVelocity()));
        for (Entity e : getNearbyEntities(1, 2, 1)) {
            if (e instanceof LivingEntity living && e != getShooter() && !living.isDead()) {
                living.damage(5.0, this);
                if (incendiary) living.setFireTicks(100);
                remove();
                return;
            }
        }
        if (++age >= 100 || getLocation().getBlock().getType().isSolid()) remove();
    }
}
