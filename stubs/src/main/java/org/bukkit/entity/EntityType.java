/*
 * Stand-in for the Spigot API, not the real thing: the entity types the plug-in names, plus the
 * player, wolf, item and projectiles the stand-in server needs. Living types carry their default
 * max health and whether they are hostile Monsters.
 */
package org.bukkit.entity;

public enum EntityType {
    PLAYER(false, 20), WOLF(false, 8), ITEM, ARROW, SMALL_FIREBALL,
    ZOMBIE(true, 20), HUSK(true, 20), DROWNED(true, 20), ZOMBIE_VILLAGER(true, 20), SKELETON(true, 20), STRAY(true, 20),
    BOGGED(true, 16), WITHER_SKELETON(true, 20), CREEPER(true, 20), SPIDER(true, 16), CAVE_SPIDER(true, 12),
    ENDERMAN(true, 40), WITCH(true, 26), PILLAGER(true, 24), VINDICATOR(true, 24), BLAZE(true, 20), GHAST(false, 10),
    PIGLIN_BRUTE(true, 50), WARDEN(true, 500), ELDER_GUARDIAN(true, 80), RAVAGER(true, 100), EVOKER(true, 24),
    GUARDIAN(true, 30), BREEZE(true, 30), HOGLIN(false, 40), ZOGLIN(true, 40), VEX(true, 14), SLIME(false, 16),
    MAGMA_CUBE(false, 16), PHANTOM(false, 20), SILVERFISH(true, 8), ENDERMITE(true, 8);

    private final boolean alive;
    private final boolean monster;
    private final double maxHealth;

    EntityType() { this.alive = false; this.monster = false; this.maxHealth = 0; }
    EntityType(boolean monster, double maxHealth) { this.alive = true; this.monster = monster; this.maxHealth = maxHealth; }

    public boolean isAlive() { return alive; }
    public boolean isMonster() { return monster; }
    public double getMaxHealth() { return maxHealth; }
}
