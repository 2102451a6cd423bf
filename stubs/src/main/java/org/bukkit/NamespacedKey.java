/*
 * Stand-in for the Spigot API, not the real thing: a key in persistent data, namespaced by the
 * plug-in's name in lower case.
 */
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) { this(plugin.getName().toLowerCase(java.util.Locale.ROOT), key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
