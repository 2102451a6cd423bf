/*
 * Stand-in for the Spigot API, not the real thing: a row of item slots. The title given at
 * creation goes to the view that shows it. addItem puts each stack into the first empty slot.
 */
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) { this.items = new ItemStack[size]; this.title = title; }

    public int getSize() { return items.length; }
    public String getTitle() { return title; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public void clear() { java.util.Arrays.fill(items, null); }

    /** Returns what found no room, by its place among the arguments. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int free = firstEmpty();
            if (free < 0) leftovers.put(i, stacks[i]);
            else items[free] = stacks[i];
        }
        return leftovers;
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }
}
