/*
 * Stand-in for the Spigot API, not the real thing: a player pressed the swap-hands key.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerSwapHandItemsEvent extends PlayerEvent {
    public PlayerSwapHandItemsEvent(Player player) { super(player); }
}
