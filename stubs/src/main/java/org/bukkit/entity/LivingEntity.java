/*
 * Stand-in for the Spigot API, not the real thing: an entity with health, attributes and potion
 * effects. damage fires the damage event; unless a handler cancels it, health falls by the event's
 * damage, and at 0 the entity dies (EntityDeathEvent, with the killer set when a player dealt the
 * blow, then the mob leaves the world).
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;
    private boolean dead;
    private Player killer;
    private boolean removeWhenFarAway = true;

    public LivingEntity(EntityType type, Location at) { this(UUID.randomUUID(), type, at); }

    protected LivingEntity(UUID id, EntityType type, Location at) {
        super(id, type, at);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new AttributeInstance(type.getMaxHealth()));
        // Every mob gets 0.23 here, while the real movement speed base value differs from one mob
        // type to another.
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new AttributeInstance(type == EntityType.PLAYER ? 0.1 : 0.23));
        attributes.put(Attribute.GENERIC_SCALE, new AttributeInstance(1.0));
        if (type.isMonster() || type == EntityType.WOLF || type == EntityType.PLAYER) {
            // Only monsters, wolves and players get attack damage here, at a fixed 2.0 for mobs,
            // where real mob types carry their own values (a zombie has 3.0).
            attributes.put(Attribute.GENERIC_ATTACK_DAMAGE, new AttributeInstance(type == EntityType.PLAYER ? 1.0 : 2.0));
        }
        health = type.getMaxHealth();
    }

    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public double getHealth() { return health; }
    public Player getKiller() { return killer; }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    public void setRemoveWhenFarAway(boolean value) { removeWhenFarAway = value; }
    /**
     * The eye height is fixed at 1.62 for every living entity, while the real eye height depends
     * on the entity's type and pose.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override
    public boolean isDead() { return dead || super.isDead(); }

    /** Refuses a value below 0 or above the max health, as the real one does. */
    public void setHealth(double value) {
        double max = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        if (value < 0 || value > max) throw new IllegalArgumentException("Health must be between 0 and " + max + "(" + value + ")");
        health = value;
    }

    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    public void damage(double amount) { damage(amount, null); }

    public void damage(double amount, Entity source) {
        if (isDead() || isInvulnerable()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, amount) : new EntityDamageByEntityEvent(source, this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The damage is taken as it stands, with no armour, resistance or invulnerability ticks,
        // all of which the real server applies.
        health = Math.max(0, health - event.getDamage());
        if (health <= 0) {
            Player by = source instanceof Player p ? p : source instanceof Projectile shot && shot.getShooter() instanceof Player p ? p : null;
            die(by);
        }
    }

    /** Dies at once: the death event, then the mob leaves the world. */
    public void die(Player by) {
        if (isDead()) return;
        markDead(by);
        // The death event's drop list starts empty, where the real event lists the mob's loot.
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>(), getType().isMonster() ? 5 : 1));
        Bukkit.getServer().show("host", this + " died" + (by == null ? "" : ", killed by " + by.getName()));
        remove();
    }

    protected void markDead(Player by) {
        health = 0;
        dead = true;
        killer = by;
    }

    /** Brings a dead player back with full health and no effects. */
    protected void revive() {
        dead = false;
        killer = null;
        effects.clear();
        setFireTicks(0);
        health = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    @Override
    public void tick() {
        super.tick();
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles()));
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }

    @Override
    public String toString() {
        return super.toString() + String.format(java.util.Locale.ROOT, " %.1f/%.1f", health, getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
    }
}
