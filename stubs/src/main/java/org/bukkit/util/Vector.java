/*
 * Stand-in for the Spigot API, not the real thing: a mutable 3D vector. The changing methods
 * change this vector and return it, as the real ones do.
 */
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector subtract(Vector o) { x -= o.x; y -= o.y; z -= o.z; return this; }
    public Vector multiply(double f) { x *= f; y *= f; z *= f; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    public Vector normalize() {
        double length = length();
        x /= length; y /= length; z /= length;
        return this;
    }

    @Override
    public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
    }

    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "%.2f,%.2f,%.2f", x, y, z); }
}
