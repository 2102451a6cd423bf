/*
 * Stand-in for the Spigot API, not the real thing: the materials the plug-in names, plus the air
 * and stone of the stand-in's flat worlds. Only blocks are solid.
 */
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, STONE(true), DIRT(true), ANVIL(true), NOTE_BLOCK(true), PACKED_ICE(true), OAK_DOOR, LIGHTNING_ROD, VINE,
    AMETHYST_SHARD, ARROW, BLAZE_ROD, BONE, BOOK, BOW, CLOCK, COMPASS, ENCHANTED_BOOK, ENDER_EYE, ENDER_PEARL,
    FEATHER, FIRE_CHARGE, GLOWSTONE_DUST, GOLDEN_APPLE, GOLDEN_HELMET, GOLD_INGOT, GRAY_DYE, GUNPOWDER,
    IRON_SWORD, LEAD, LIME_DYE, NAME_TAG, PAPER, PLAYER_HEAD, REDSTONE, ROTTEN_FLESH, SHIELD, SPIDER_EYE,
    WATER_BUCKET, WITHER_ROSE, WITHER_SKELETON_SKULL;

    private final boolean solid;

    Material() { this(false); }
    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR; }
    public BlockData createBlockData() { return new BlockData(this); }
}
