/*
 * Stand-in for the Spigot API, not the real thing: items dragged across slots of an open menu.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event {
    private final InventoryView view;
    private final LivingEntity whoClicked;

    public InventoryDragEvent(InventoryView view, LivingEntity whoClicked) { this.view = view; this.whoClicked = whoClicked; }

    public InventoryView getView() { return view; }
    public LivingEntity getWhoClicked() { return whoClicked; }
}
