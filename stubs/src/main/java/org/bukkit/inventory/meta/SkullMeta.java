/*
 * Stand-in for the Spigot API, not the real thing: the meta of a head, with the player it shows.
 */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() { return owningPlayer; }
    public boolean setOwningPlayer(OfflinePlayer player) { owningPlayer = player; return true; }

    @Override
    public SkullMeta clone() { return (SkullMeta) super.clone(); }
}
