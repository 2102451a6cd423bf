/*
 * Stand-in for the Spigot API, not the real thing: a player's 36 slots, the first nine being the
 * hot bar, with the held slot.
 */
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() { super(36, "Inventory"); }

    public int getHeldItemSlot() { return heldItemSlot; }
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public ItemStack getItemInMainHand() { return getItem(heldItemSlot); }
}
