/*
 * Stand-in for the Spigot API, not the real thing: a player's hunger changes.
 */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class FoodLevelChangeEvent extends Event {
    private final LivingEntity entity;
    private final int foodLevel;

    public FoodLevelChangeEvent(LivingEntity entity, int foodLevel) { this.entity = entity; this.foodLevel = foodLevel; }

    public LivingEntity getEntity() { return entity; }
    public int getFoodLevel() { return foodLevel; }
}
