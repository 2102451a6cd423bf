/*
 * Stand-in for the Spigot API, not the real thing: a stack of one material. getItemMeta gives a
 * copy and setItemMeta stores a copy, as the real ones do; skulls give a SkullMeta.
 */
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private final int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public boolean hasItemMeta() { return meta != null; }

    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type == Material.AIR) return null;
        return type == Material.PLAYER_HEAD || type == Material.WITHER_SKELETON_SKULL ? new SkullMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta value) {
        meta = value == null ? null : value.clone();
        return true;
    }

    /** "NAME (MATERIAL)", or the material alone when the stack has no name. */
    @Override
    public String toString() {
        return meta != null && meta.hasDisplayName() ? ChatColor.stripColor(meta.getDisplayName()) + " (" + type + ")" : type.toString();
    }
}
