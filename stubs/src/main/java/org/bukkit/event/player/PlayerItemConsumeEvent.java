/*
 * Stand-in for the Spigot API, not the real thing: a player ate or drank an item.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemConsumeEvent extends PlayerEvent {
    public PlayerItemConsumeEvent(Player player) { super(player); }
}
