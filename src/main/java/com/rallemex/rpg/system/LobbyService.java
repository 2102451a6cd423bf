/*
 * Keeps the lobby point and a spawn point per world in the plugin config, under "lobby." and
 * "world-spawns.<world>.", written with saveConfig like the dungeons. The main world is the
 * server's first world: sendToMainWorld takes a player to its saved spawn, or to the world's own
 * spawn, and sendToLobby takes a player to the lobby point, or to the main world when none is set
 * or its world is not loaded.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class LobbyService {
    private final ChkRpgPlugin plugin;

    public LobbyService(ChkRpgPlugin plugin) { this.plugin = plugin; }

    /**
     * Storing the point also sets lobby.enabled, which protects its world from /resetmap.
     */
    public void setLobby(Location at) {
        write("lobby", at);
        plugin.getConfig().set("lobby.enabled", true);
        plugin.saveConfig();
    }

    public void sendToLobby(Player player) {
        Location lobby = plugin.getConfig().getBoolean("lobby.enabled", false) ? read("lobby") : null;
        if (lobby == null) sendToMainWorld(player);
        else player.teleport(lobby);
    }

    public void setWorldSpawn(Location at) {
        write("world-spawns." + at.getWorld().getName(), at);
        plugin.saveConfig();
    }

    /**
     * Null when no spawn was saved for this world, so the caller keeps its own location.
     */
    public Location getWorldSpawn(World world) {
        return world == null ? null : read("world-spawns." + world.getName());
    }

    public void sendToMainWorld(Player player) {
        World main = Bukkit.getWorlds().get(0);
        Location spawn = getWorldSpawn(main);
        player.teleport(spawn != null ? spawn : main.getSpawnLocation());
    }

    private void write(String path, Location at) {
        plugin.getConfig().set(path + ".world", at.getWorld().getName());
        plugin.getConfig().set(path + ".x", at.getX());
        plugin.getConfig().set(path + ".y", at.getY());
        plugin.getConfig().set(path + ".z", at.getZ());
        plugin.getConfig().set(path + ".yaw", at.getYaw());
        plugin.getConfig().set(path + ".pitch", at.getPitch());
    }

    /**
     * Null when the path holds no point or its world is not loaded.
     */
    private Location read(String path) {
        World world = Bukkit.getWorld(plugin.getConfig().getString(path + ".world", ""));
        if (world == null) return null;
        return new Location(world, plugin.getConfig().getDouble(path + ".x"), plugin.getConfig().getDouble(path + ".y"), plugin.getConfig().getDouble(path + ".z"),
                (float) plugin.getConfig().getDouble(path + ".yaw"), (float) plugin.getConfig().getDouble(path + ".pitch"));
    }
}
