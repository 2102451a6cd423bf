/*
 * Stand-in for the Spigot API, not the real thing: a dead player comes back; a handler may change where.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) { super(player); this.respawnLocation = respawnLocation; }

    public Location getRespawnLocation() { return respawnLocation; }
    public void setRespawnLocation(Location at) { respawnLocation = at; }
}
