/*
 * Stand-in for the Spigot API, not the real thing: one block of a world, known by its material.
 */
package org.bukkit.block;

import org.bukkit.Material;

public class Block {
    private final Material type;

    public Block(Material type) { this.type = type; }

    public Material getType() { return type; }
    public boolean isPassable() { return !type.isSolid(); }
}
