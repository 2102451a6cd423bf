/*
 * Stand-in for the Spigot API, not the real thing: a chat line a player typed; unless cancelled every player sees it.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) { super(player); this.message = message; }

    public String getMessage() { return message; }
}
