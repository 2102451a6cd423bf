/*
 * Assigns a level to monsters spawned naturally or by spawners, and scales their health, damage,
 * speed and size from it. onSpawn picks a level around the nearest authenticated player's level.
 * apply clamps that level, stores it in the entity's persistent data under a plugin key and
 * rewrites attribute base values, and getLevel reads the stored value back. Mob leveling can be
 * switched off in the config, and all multipliers and caps come from config with defaults.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.persistence.PersistentDataType;

public class MobLevelService {
    private final ChkRpgPlugin plugin;
    private final NamespacedKey levelKey;

    public MobLevelService(ChkRpgPlugin plugin) { this.plugin = plugin; this.levelKey = new NamespacedKey(plugin, "mob-level"); }

    public void onSpawn(CreatureSpawnEvent event) {
        if (!plugin.getConfig().getBoolean("mob-leveling.enabled", true)) return;
        if (!(event.getEntity() instanceof Monster mob)) return;
        if (event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.NATURAL && event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.SPAWNER) return;

        // The mob level follows the nearest authenticated player's level, with a configurable
        // random spread for mobs stronger or weaker than that character.
        Player nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        double radius = plugin.getConfig().getDouble("mob-leveling.player-radius", 64.0);
        for (Player p : mob.getWorld().getPlayers()) {
            if (!plugin.getAuthService().isAuthenticated(p.getUniqueId())) continue;
            double d = p.getLocation().distanceSquared(mob.getLocation());
            // Squared distances are compared against the squared radius, which avoids a square
            // root; if no player is in range, the level is based on 1.
            if (d < nearestDistance && d <= radius * radius) { nearest = p; nearestDistance = d; }
        }
        int referenceLevel = 1;
        if (nearest != null) {
            PlayerProfile profile = plugin.getDataManager().get(nearest.getUniqueId(), nearest.getName());
            referenceLevel = profile.level;
        }
        int spread = Math.max(0, plugin.getConfig().getInt("mob-leveling.random-spread", 2));
        int min = Math.max(1, referenceLevel - spread);
        int max = Math.min(plugin.getConfig().getInt("mob-leveling.max-level", 100), referenceLevel + spread + 1);
        // The upper bound is exclusive, so levels run from reference minus spread to reference
        // plus spread plus one; for example, reference 10 with spread 2 gives 8 to 13. The outer
        // max keeps the bound above min when max-level is below it.
        int level = ThreadLocalRandom.current().nextInt(min, Math.max(min + 1, max + 1));

        apply(mob, level);
    }

    /**
     * Mobs never passed to apply report level 1.
     */
    public int getLevel(LivingEntity mob) {
        return mob.getPersistentDataContainer().getOrDefault(levelKey, PersistentDataType.INTEGER, 1);
    }

    public void apply(LivingEntity mob, int level) {
        level = Math.max(1, Math.min(plugin.getConfig().getInt("mob-leveling.max-level", 100), level));
        mob.getPersistentDataContainer().set(levelKey, PersistentDataType.INTEGER, level);
        // Each level above 1 adds a fixed fraction; with the defaults, level 11 gives health ×2.6,
        // damage ×2.0 and speed ×1.18.
        double healthMultiplier = 1.0 + ((level - 1) * plugin.getConfig().getDouble("mob-leveling.health-per-level", 0.16));
        double damageMultiplier = 1.0 + ((level - 1) * plugin.getConfig().getDouble("mob-leveling.damage-per-level", 0.10));
        double speedMultiplier = Math.min(plugin.getConfig().getDouble("mob-leveling.max-speed-multiplier", 1.80), 1.0 + ((level - 1) * plugin.getConfig().getDouble("mob-leveling.speed-per-level", 0.018)));

        AttributeInstance health = mob.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (health != null) {
            // Multipliers apply to the current base values, so calling apply again on the same mob
            // scales it again on top of the first result.
            double base = health.getBaseValue();
            double scaled = Math.min(plugin.getConfig().getDouble("mob-leveling.max-health", 500.0), base * healthMultiplier);
            health.setBaseValue(scaled);
            // Health is set to the new maximum, so leveled mobs start at full health; for example,
            // a base of 20 at level 11 becomes 52, capped by max-health.
            mob.setHealth(scaled);
        }
        AttributeInstance damage = mob.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE);
        if (damage != null) damage.setBaseValue(Math.min(100.0, damage.getBaseValue() * damageMultiplier));
        AttributeInstance speed = mob.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(Math.min(1.0, speed.getBaseValue() * speedMultiplier));

        // Visual scale (where the server's API version supports it).
        AttributeInstance scale = null;
        // The scale attribute is looked up under either enum name. valueOf throws for a name the
        // running server's API lacks, and that exception is caught so the other name is tried.
        for (String attributeName : new String[]{"SCALE", "GENERIC_SCALE"}) {
            try {
                scale = mob.getAttribute(Attribute.valueOf(attributeName));
                if (scale != null) break;
            } catch (IllegalArgumentException ignored) {}
        }
        if (scale != null) scale.setBaseValue(Math.min(3.0, 1.0 + ((level - 1) * 0.035)));
        if (plugin.getConfig().getBoolean("mob-leveling.show-name", true)) {
            mob.setCustomName("§c[Nv. " + level + "] §f" + pretty(mob.getType().name()));
            mob.setCustomNameVisible(true);
            // Despawning when far away is enabled only when names are shown.
            mob.setRemoveWhenFarAway(true);
        }
    }

    private String pretty(String value) {
        // Turns an enum name into title-case words; for example, WITHER_SKELETON becomes Wither
        // Skeleton.
        String[] words = value.toLowerCase().replace('_', ' ').split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) { if (out.length() > 0) out.append(' '); out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)); }
        return out.toString();
    }
}
