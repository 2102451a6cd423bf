/*
 * Stand-in for the Spigot API, not the real thing: a flat world. Stone fills every column from
 * the floor up to y=64 and air is above, every chunk is loaded, and the spawn starts at 0.5 65 0.5.
 * Time, weather and spawn live here; the world's folder on disk holds a small level.yml that save
 * writes and load reads back.
 */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    public static final int GROUND = 64;

    private final String name;
    private final Environment environment;
    private final long seed;
    private final File folder;
    private long time;
    private boolean storm;
    private boolean thundering;
    private Location spawn;

    private World(String name, Environment environment, long seed, File folder) {
        this.name = name; this.environment = environment; this.seed = seed; this.folder = folder;
        this.spawn = new Location(this, 0.5, GROUND + 1, 0.5);
    }

    /** Reads the level file in the folder when there is one, else takes the creator's values. */
    public static World load(File folder, WorldCreator creator) {
        File level = new File(folder, "level.yml");
        if (!level.exists()) return new World(creator.name(), creator.environment(), creator.seed(), folder);
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(level);
        World world = new World(creator.name(), Environment.valueOf(yml.getString("environment", "NORMAL")), yml.getLong("seed", creator.seed()), folder);
        world.time = yml.getLong("time", 0);
        world.spawn = new Location(world, yml.getDouble("spawn.x", 0.5), yml.getDouble("spawn.y", GROUND + 1), yml.getDouble("spawn.z", 0.5));
        return world;
    }

    public void save() {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("environment", environment.name());
        yml.set("seed", seed);
        yml.set("time", time);
        yml.set("spawn.x", spawn.getX());
        yml.set("spawn.y", spawn.getY());
        yml.set("spawn.z", spawn.getZ());
        try {
            folder.mkdirs();
            yml.save(new File(folder, "level.yml"));
        } catch (IOException ex) { throw new IllegalStateException(ex); }
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public long getSeed() { return seed; }
    public File getWorldFolder() { return folder; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = ((time % 24000) + 24000) % 24000; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public boolean setSpawnLocation(Location at) { spawn = here(at); return true; }

    /** The same point and view, in this world. */
    private Location here(Location at) { return new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()); }

    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) result.add(p);
        return result;
    }

    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity e : Bukkit.getServer().entities) if (e.getWorld() == this) result.add(e);
        return result;
    }

    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public boolean isChunkLoaded(int x, int z) { return true; }
    public int getHighestBlockYAt(int x, int z) { return GROUND; }
    public int getHighestBlockYAt(Location at) { return GROUND; }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(y >= getMinHeight() && y <= GROUND ? Material.STONE : Material.AIR);
    }

    /** Spawns a mob of the type with the plug-in reason CUSTOM. */
    public Entity spawnEntity(Location at, EntityType type) { return spawn(at, type, CreatureSpawnEvent.SpawnReason.CUSTOM); }

    /**
     * Makes the mob, fires CreatureSpawnEvent and takes the mob away again when a handler cancels
     * it. Hostile types are Monsters, the wolf is Tameable.
     */
    public LivingEntity spawn(Location at, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
        Location place = here(at);
        LivingEntity mob = type == EntityType.WOLF ? new Tameable(type, place) : type.isMonster() ? new Monster(type, place) : new LivingEntity(type, place);
        CreatureSpawnEvent event = new CreatureSpawnEvent(mob, reason);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) mob.remove();
        return mob;
    }

    /** Makes an entity of the given class, such as a SmallFireball, with no event. */
    public <T extends Entity> T spawn(Location at, Class<T> kind) {
        try {
            return kind.getConstructor(Location.class).newInstance(here(at));
        } catch (ReflectiveOperationException ex) { throw new IllegalArgumentException("Cannot spawn " + kind.getSimpleName(), ex); }
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {}
    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, T data) {}
    public void strikeLightningEffect(Location at) {}

    /**
     * Casts a ray from start along direction and returns the nearest entity passing the filter
     * whose box, grown by raySize on every side, the ray enters within maxDistance; null if none.
     */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        Vector d = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {d.getX(), d.getY(), d.getZ()};
        Entity best = null;
        double bestT = maxDistance;
        for (Entity e : getEntities()) {
            if (!filter.test(e)) continue;
            Location l = e.getLocation();
            double half = e.getWidth() / 2 + raySize;
            double[] min = {l.getX() - half, l.getY() - raySize, l.getZ() - half};
            double[] max = {l.getX() + half, l.getY() + e.getHeight() + raySize, l.getZ() + half};
            double near = 0;
            double far = bestT;
            for (int i = 0; i < 3 && near <= far; i++) {
                if (Math.abs(dir[i]) < 1e-9) {
                    if (origin[i] < min[i] || origin[i] > max[i]) near = Double.MAX_VALUE;
                    continue;
                }
                double t1 = (min[i] - origin[i]) / dir[i];
                double t2 = (max[i] - origin[i]) / dir[i];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
            if (near <= far) { best = e; bestT = near; }
        }
        return best == null ? null : new RayTraceResult(best);
    }
}
