/*
 * Stand-in for the Spigot API, not the real thing: a beast a player can tame (the wolf). The
 * owner is kept by id, so the same player owns it again after joining anew.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public class Tameable extends LivingEntity {
    private boolean tamed;
    private UUID owner;

    public Tameable(EntityType type, Location at) { super(type, at); }

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean value) { tamed = value; }
    public OfflinePlayer getOwner() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }
    public void setOwner(OfflinePlayer player) { owner = player == null ? null : player.getUniqueId(); }
}
