/*
 * Stand-in for the Spigot API, not the real thing: one attribute of one entity. There are no
 * modifiers, so the value is the base value.
 */
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) { this.base = base; }

    public double getBaseValue() { return base; }
    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}
