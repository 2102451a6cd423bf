/*
 * Stand-in for the Spigot API, not the real thing: the name, environment and seed of a world to
 * load or make.
 */
package org.bukkit;

import java.util.concurrent.ThreadLocalRandom;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    private long seed = ThreadLocalRandom.current().nextLong();

    public WorldCreator(String name) { this.name = name; }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public long seed() { return seed; }
    public WorldCreator environment(World.Environment env) { this.environment = env; return this; }
    public WorldCreator seed(long value) { this.seed = value; return this; }
    public World createWorld() { return Bukkit.createWorld(this); }
}
