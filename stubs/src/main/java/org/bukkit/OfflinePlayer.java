/*
 * Stand-in for the Spigot API, not the real thing: a player the server knows, online or not. The
 * name is null for a player who never joined while this server ran.
 */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
}
