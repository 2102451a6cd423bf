/*
 * Stand-in for the Spigot API, not the real thing: a player got out of bed.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerBedLeaveEvent extends PlayerEvent {
    public PlayerBedLeaveEvent(Player player) { super(player); }
}
