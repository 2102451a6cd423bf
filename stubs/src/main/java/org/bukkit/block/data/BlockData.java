/*
 * Stand-in for the Spigot API, not the real thing: the block state a particle can carry.
 */
package org.bukkit.block.data;

import org.bukkit.Material;

public class BlockData {
    private final Material material;

    public BlockData(Material material) { this.material = material; }

    public Material getMaterial() { return material; }
}
