/*
 * Stand-in for the Spigot API, not the real thing: an item stack lying in the world.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    public Item(Location at, ItemStack stack) { super(EntityType.ITEM, at); this.stack = stack; }

    public ItemStack getItemStack() { return stack; }

    @Override
    public double getHeight() { return 0.25; }

    @Override
    public String toString() { return super.toString() + " " + stack; }
}
