/*
 * Stand-in for the Spigot API, not the real thing: any entity of a world. It joins the server's
 * entity list when made and leaves it when removed; its number is what the console calls it by.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID id;
    private final int number;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private final PersistentDataContainer data = new PersistentDataContainer();
    private String customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean valid = true;
    private int fireTicks;
    private int freezeTicks;

    public Entity(EntityType type, Location location) { this(UUID.randomUUID(), type, location); }

    protected Entity(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location.clone();
        this.number = Bukkit.getServer().nextEntityNumber();
        Bukkit.getServer().entities.add(this);
    }

    public UUID getUniqueId() { return id; }
    public int getEntityId() { return number; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /**
     * The width and height are fixed at 0.6 and 1.8 for every entity here, while the real API
     * gives each entity the size of its own bounding box.
     */
    public double getWidth() { return 0.6; }
    public double getHeight() { return 1.8; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean value) { invulnerable = value; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { fireTicks = ticks; }
    public int getFreezeTicks() { return freezeTicks; }
    public void setFreezeTicks(int ticks) { freezeTicks = ticks; }
    /**
     * This stub always answers false, whereas the real call reports whether the entity rides a
     * vehicle.
     */
    public boolean isInsideVehicle() { return false; }
    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }

    /**
     * This stub moves the entity at once, fires no teleport event and always returns true, where
     * the real call can be refused and then returns false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void remove() {
        valid = false;
        Bukkit.getServer().entities.remove(this);
    }

    /** Other entities of this world whose position lies within the box of the given half sizes. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            Location l = e.location;
            if (e != this && Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z) result.add(e);
        }
        return result;
    }

    /** One server tick: fire burns out and frost thaws. */
    public void tick() {
        if (fireTicks > 0) fireTicks--;
        if (freezeTicks > 0) freezeTicks--;
    }

    @Override
    public String toString() {
        return "#" + number + " " + type + (customName == null ? "" : " '" + ChatColor.stripColor(customName) + "'");
    }
}
