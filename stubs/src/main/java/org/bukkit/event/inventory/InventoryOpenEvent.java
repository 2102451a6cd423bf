/*
 * Stand-in for the Spigot API, not the real thing: a menu is about to open for a player.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryOpenEvent extends Event {
    private final InventoryView view;
    private final LivingEntity player;

    public InventoryOpenEvent(InventoryView view, LivingEntity player) { this.view = view; this.player = player; }

    public InventoryView getView() { return view; }
    public LivingEntity getPlayer() { return player; }
}
