/*
 * Stand-in for the Spigot API, not the real thing: a click on a slot of an open menu, by raw slot.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Here the clicked item is fixed at construction, while Spigot's event also lets a handler replace
 * it through setCurrentItem.
 */
public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final LivingEntity whoClicked;
    private final int rawSlot;
    private final Inventory clickedInventory;
    private final ItemStack currentItem;

    public InventoryClickEvent(InventoryView view, LivingEntity whoClicked, int rawSlot, Inventory clickedInventory, ItemStack currentItem) {
        this.view = view; this.whoClicked = whoClicked; this.rawSlot = rawSlot; this.clickedInventory = clickedInventory; this.currentItem = currentItem;
    }

    public InventoryView getView() { return view; }
    public LivingEntity getWhoClicked() { return whoClicked; }
    public int getRawSlot() { return rawSlot; }
    public Inventory getClickedInventory() { return clickedInventory; }
    public ItemStack getCurrentItem() { return currentItem; }
}
