/*
 * Stand-in for the Spigot API, not the real thing: a player used an entity.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {
    public PlayerInteractEntityEvent(Player player) { super(player); }
}
