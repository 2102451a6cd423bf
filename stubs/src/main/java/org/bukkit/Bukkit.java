/*
 * Stand-in for the Spigot API, not the real thing: the static entry point. Every call goes to the
 * one running Server, which the stand-in server sets when it starts.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Forwards every static call to the Server stored by setServer; in this stub setServer replaces
 * any earlier server, unlike Spigot, which throws when a server is already set.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static void setServer(Server running) { server = running; }
    public static Server getServer() { return server; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static Inventory createInventory(Object holder, int size, String title) { return server.createInventory(holder, size, title); }
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return server.createBossBar(title, color, style, flags); }
}
