/*
 * Handles two Bukkit event hooks for mobs. On spawn, non-natural spawns are tagged with the
 * plugin's no-XP key, with spawner spawns optionally exempt. Natural spawns that are horizontally
 * too close to the nearest player are moved on the next tick to a random safe spot in a ring
 * around that player, or removed if no spot is found. On death, vanilla XP is zeroed and a killer
 * is paid RPG XP and coins scaled by mob level, unless the mob is tagged, is a boss, or the
 * in-memory kill history marks the kill as farmed.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.persistence.PersistentDataType;

public class SpawnControl {
    private final ChkRpgPlugin plugin;
    private final Random random = new Random();
    /**
     * Per killer UUID, maps a "TYPE:world:chunkX:chunkZ" key to the timestamps in millis of recent
     * kills, oldest first; entries are never removed here, only trimmed on the next kill with the
     * same key.
     */
    private final Map<UUID, Map<String, Deque<Long>>> killHistory = new HashMap<>();

    public SpawnControl(ChkRpgPlugin plugin) { this.plugin = plugin; }

    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Every reason other than NATURAL ends here, so relocation never touches these mobs; the
        // tag set below is what onMobDeath checks to zero their XP.
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL) {
            boolean allowSpawner = event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.SPAWNER && plugin.getConfig().getBoolean("spawn-control.spawner-mobs-give-xp", false);
            if (!allowSpawner) event.getEntity().getPersistentDataContainer().set(plugin.getNoXpKey(), PersistentDataType.BYTE, (byte) 1);
            return;
        }
        if (!plugin.getConfig().getBoolean("spawn-control.enabled", true)) return;
        LivingEntity creature = event.getEntity();
        Player nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Only players in the creature's own world are compared; if it has none, nearest stays
        // null and the spawn is left alone.
        for (Player player : creature.getWorld().getPlayers()) {
            double dist = horizontalDistanceSquared(player.getLocation(), creature.getLocation());
            if (dist < nearestDistance) { nearestDistance = dist; nearest = player; }
        }
        if (nearest == null) return;
        double min = plugin.getConfig().getDouble("spawn-control.min-horizontal-distance", 32.0);
        // The squared distance is compared against min*min to avoid a square root: with min 32 the
        // limit is 1024, so a player 20 blocks away (400) triggers relocation.
        if (nearestDistance >= min * min) return;
        Player reference = nearest;
        // The move runs one tick later, so the creature is rechecked because it may have died or
        // been removed meanwhile; the reference player's location is read when the task runs.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!creature.isValid() || creature.isDead()) return;
            Location safe = findSafeLocation(creature.getWorld(), reference.getLocation());
            if (safe == null) creature.remove();
            else creature.teleport(safe);
        });
    }

    /**
     * Tries up to search-attempts random points in a ring between min and max around center.
     * Accepts the block-centred spot above the highest block when the floor is solid, there are
     * two air blocks above it, and every player in the world is at least min away horizontally.
     * Returns null when every attempt fails.
     */
    private Location findSafeLocation(World world, Location center) {
        double min = plugin.getConfig().getDouble("spawn-control.min-horizontal-distance", 32.0);
        double max = plugin.getConfig().getDouble("spawn-control.max-horizontal-distance", 64.0);
        int attempts = plugin.getConfig().getInt("spawn-control.search-attempts", 40);
        for (int i = 0; i < attempts; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The spread is at least 1, so a max that is not above min still gives distances in
            // [min, min+1).
            double distance = min + random.nextDouble() * Math.max(1.0, max - min);
            int x = (int) Math.floor(center.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(center.getZ() + Math.sin(angle) * distance);
            // Unloaded chunks are skipped rather than loaded; x >> 4 is the chunk coordinate.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            int y = world.getHighestBlockYAt(x, z);
            // There must be room for the feet and head blocks below the world ceiling.
            if (y <= world.getMinHeight() || y + 2 >= world.getMaxHeight()) continue;
            Material floor = world.getBlockAt(x, y, z).getType();
            Material feet = world.getBlockAt(x, y + 1, z).getType();
            Material head = world.getBlockAt(x, y + 2, z).getType();
            if (!floor.isSolid() || !feet.isAir() || !head.isAir()) continue;
            boolean farEnough = true;
            for (Player online : world.getPlayers()) {
                if (horizontalDistanceSquared(online.getLocation(), new Location(world, x + .5, y + 1, z + .5)) < min * min) { farEnough = false; break; }
            }
            if (farEnough) return new Location(world, x + .5, y + 1, z + .5);
        }
        return null;
    }

    private double horizontalDistanceSquared(Location a, Location b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    public void onMobDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.getPersistentDataContainer().has(plugin.getNoXpKey(), PersistentDataType.BYTE)) { event.setDroppedExp(0); return; }
        Player killer = entity.getKiller();
        if (killer == null) return;
        // Vanilla XP is zeroed for every player kill; bosses go to the boss service, and no reward
        // is paid here.
        event.setDroppedExp(0);
        if (plugin.getBossService().isBoss(entity)) { plugin.getBossService().onBossDeath(entity, killer); return; }
        int base = xpFor(entity);
        if (base <= 0) return;
        // The XP to award: full, half or 0.
        int awarded = antiFarmXp(killer, entity);
        if (awarded <= 0) { killer.sendMessage("§8Anti-Farm: este tipo de mob já foi derrotado muitas vezes nesta região. Sem XP ou moedas desta vez."); return; }
        int mobLevel = plugin.getMobLevelService().getLevel(entity);
        // A level 1 mob gets a multiplier of 1.0; level 4 with the default 0.12 gives 1.36, so 20
        // XP becomes round(27.2) = 27.
        double xpMultiplier = 1.0 + Math.max(0, mobLevel - 1) * plugin.getConfig().getDouble("mob-leveling.xp-per-level", 0.12);
        int finalXp = Math.max(1, (int) Math.round(awarded * xpMultiplier));
        plugin.addRpgXp(killer, finalXp);
        // Coins use mobLevel itself, not mobLevel - 1: level 4 with the defaults pays 2.0 + 6.0 =
        // 8.0.
        double coins = plugin.getConfig().getDouble("economy.mob-kill-base", 2.0) + (mobLevel * plugin.getConfig().getDouble("economy.mob-kill-per-level", 1.5));
        plugin.getEconomyService().add(killer, coins, "mob nível " + mobLevel);
        plugin.getMissionService().recordMobKill(killer, entity);
    }

    private int xpFor(LivingEntity entity) {
        return switch (entity.getType()) {
            case ZOMBIE, HUSK, DROWNED -> 10;
            case SKELETON, STRAY -> 12;
            case CREEPER -> 15;
            case SPIDER, CAVE_SPIDER -> 10;
            case ENDERMAN -> 30;
            case WITCH, PILLAGER, VINDICATOR -> 20;
            case BLAZE, GHAST, PIGLIN_BRUTE -> 25;
            case WARDEN, ELDER_GUARDIAN, RAVAGER -> 100;
            case EVOKER, GUARDIAN, BREEZE, HOGLIN, ZOGLIN, BOGGED, VEX -> 22;
            case SLIME, MAGMA_CUBE, PHANTOM, SILVERFISH, ENDERMITE -> 8;
            // Unlisted types give 10 only if they are Monsters, so others give 0 and onMobDeath
            // pays nothing for them.
            default -> entity instanceof Monster ? 10 : 0;
        };
    }

    private int antiFarmXp(Player killer, LivingEntity mob) {
        int window = plugin.getConfig().getInt("spawn-control.anti-farm-window-seconds", 120);
        int allowed = plugin.getConfig().getInt("spawn-control.same-type-kills-before-penalty", 6);
        // The key uses the chunk where the mob died, so the same type killed in a neighbouring
        // chunk is counted separately.
        String key = mob.getType().name() + ":" + mob.getWorld().getName() + ":" + mob.getLocation().getChunk().getX() + ":" + mob.getLocation().getChunk().getZ();
        Map<String, Deque<Long>> map = killHistory.computeIfAbsent(killer.getUniqueId(), u -> new HashMap<>());
        Deque<Long> deque = map.computeIfAbsent(key, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        while (!deque.isEmpty() && now - deque.peekFirst() > window * 1000L) deque.removeFirst();
        deque.addLast(now);
        // With allowed 6, kills 1–3 within the window pay full XP, kills 4–6 pay half (at least
        // 1), and from the 7th on nothing is paid until older kills expire.
        if (deque.size() > allowed) return 0;
        if (deque.size() > Math.max(2, allowed / 2)) return Math.max(1, xpFor(mob) / 2);
        return xpFor(mob);
    }
}
