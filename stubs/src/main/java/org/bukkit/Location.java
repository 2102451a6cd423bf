/*
 * Stand-in for the Spigot API, not the real thing: a point in a world with a view direction.
 * add changes this location and returns it, as the real one does.
 */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

/**
 * Holds a mutable world point and view angles that the other methods read and change in place.
 */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setY(double y) { this.y = y; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }

    /** Yaw 0 looks toward +Z and yaw 90 toward -X; pitch 90 looks straight down. */
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double xz = Math.cos(pitchRad);
        return new Vector(-xz * Math.sin(yawRad), -Math.sin(pitchRad), xz * Math.cos(yawRad));
    }

    public Vector toVector() { return new Vector(x, y, z); }

    public double distanceSquared(Location o) {
        // If both worlds are null, this stub still returns a distance; Spigot throws
        // IllegalArgumentException whenever either world is null.
        if (o.world != world) throw new IllegalArgumentException("Cannot measure distance between " + name(world) + " and " + name(o.world));
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    /**
     * Each call builds a new world-less chunk from the block coordinates shifted right by 4 (x 31
     * gives 1), where Spigot asks the world for its chunk.
     */
    public Chunk getChunk() { return new Chunk(getBlockX() >> 4, getBlockZ() >> 4); }

    @Override
    public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
    }

    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "%s %.1f %.1f %.1f", name(world), x, y, z); }

    private static String name(World w) { return w == null ? "?" : w.getName(); }
}
