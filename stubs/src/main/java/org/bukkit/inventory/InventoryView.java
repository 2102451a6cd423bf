/*
 * Stand-in for the Spigot API, not the real thing: an open menu, its top inventory over the
 * player's own, under one title. Raw slots count the top slots first.
 */
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final String title;

    public InventoryView(Inventory top, Inventory bottom, String title) { this.top = top; this.bottom = bottom; this.title = title; }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return bottom; }
    public String getTitle() { return title; }
}
