/*
 * Stand-in for the Spigot API, not the real thing: what every running server holds. Worlds, online
 * players and live entities, the plug-in manager, the tick scheduler, and the lines shown to each
 * player (colour codes removed), which the console prints and the tests read.
 */
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    protected final Map<String, World> worlds = new LinkedHashMap<>();
    protected final Map<UUID, Player> players = new LinkedHashMap<>();
    protected final Map<UUID, String> knownNames = new HashMap<>();
    /** Every live entity of every world, players included, in spawn order. */
    public final List<Entity> entities = new ArrayList<>();
    /** Every line shown so far, as "[WHO] text". */
    public final List<String> output = new ArrayList<>();
    /** Every boss bar made, so what a bar shows can be read. */
    public final List<BossBar> bossBars = new ArrayList<>();
    /** Exceptions that escaped the plug-in's handlers, commands or tasks. */
    public final List<Throwable> errors = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final boolean echo;
    private int entityNumbers;

    public Server(boolean echo) { this.echo = echo; }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }

    public Player getPlayerExact(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) return online;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            public String getName() { return name; }
            public UUID getUniqueId() { return id; }
        };
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public World getWorld(String name) { return worlds.get(name); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }

    /** The main world (the first one) and a world with players in it stay loaded. */
    public boolean unloadWorld(World world, boolean save) {
        if (world == getWorlds().get(0) || !world.getPlayers().isEmpty()) return false;
        if (save) world.save();
        entities.removeIf(e -> e.getWorld() == world);
        worlds.remove(world.getName());
        show("host", "world " + world.getName() + " unloaded");
        return true;
    }

    /** Loads the world from its folder when it was saved there, else makes it with the creator's seed. */
    public World createWorld(WorldCreator creator) {
        World loaded = worlds.get(creator.name());
        if (loaded != null) return loaded;
        World world = World.load(new File(worldContainer(), creator.name()), creator);
        worlds.put(world.getName(), world);
        world.save();
        show("host", "world " + world.getName() + " loaded (" + world.getEnvironment() + ", seed " + world.getSeed() + ")");
        return world;
    }

    protected File worldContainer() { return new File("."); }

    public Inventory createInventory(Object holder, int size, String title) { return new Inventory(size, title); }

    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /** Takes the player out of the server: the quit event first, then the player is gone. */
    public void quit(Player player) {
        if (!players.containsKey(player.getUniqueId())) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        players.remove(player.getUniqueId());
        entities.remove(player);
        show("host", player.getName() + " left");
    }

    public int nextEntityNumber() { return ++entityNumbers; }

    public void show(String who, String text) {
        String line = "[" + who + "] " + ChatColor.stripColor(text);
        output.add(line);
        if (echo) System.out.println(line);
    }

    public void error(String where, Throwable ex) {
        errors.add(ex);
        show("host", "error in " + where + ": " + ex);
        if (echo) ex.printStackTrace();
    }
}
