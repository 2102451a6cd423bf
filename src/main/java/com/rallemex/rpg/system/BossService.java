/*
 * Spawns tagged boss mobs of three kinds, each with a boss bar keyed by the entity's UUID. A timer
 * running every second updates each bar's progress, adds or removes viewers within 80 blocks, and
 * lets the boss make a special attack on its nearest authenticated player at most every 5 seconds.
 * Bars for dead bosses are cleaned up in that same pass, and a boss that is not loaded keeps its
 * bar with no viewers. onBossDeath removes the bar and pays XP and money to every authenticated
 * player within range.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class BossService {
    private final ChkRpgPlugin plugin;
    private final NamespacedKey bossKey;
    /**
     * Filled only by summon and emptied by updateBars or onBossDeath; a boss gets periodic attacks
     * only while it has an entry here.
     */
    private final Map<UUID, BossBar> bars = new HashMap<>();
    /**
     * Wall-clock time in milliseconds of each boss's last special attack, used for the 5000 ms
     * cooldown.
     */
    private final Map<UUID, Long> lastAttack = new HashMap<>();

    public BossService(ChkRpgPlugin plugin) {
        this.plugin = plugin;
        this.bossKey = new NamespacedKey(plugin, "chk-boss");

        // Updates the health bars and tries the special attacks every 20 ticks (1 second).
        // The special attacks have a 5000 ms cooldown inside performBossAttack(...).
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateBars, 20L, 20L);
    }

    /**
     * "trevas" is an alias for the dark boss. The stored tag is the lowercased input, so it can be
     * "trevas", and performBossAttack's final else branch handles any tag that is not fogo or
     * gelo. The mob spawns 5 blocks along the player's view direction, including pitch, so looking
     * up or down moves the spawn point up or down too.
     */
    public void summon(Player player, String type) {
        EntityType entity;
        String name;
        BarColor color;
        double health;
        switch (type.toLowerCase()) {
            case "fogo" -> {
                entity = EntityType.BLAZE;
                name = "§cGuardião das Chamas";
                color = BarColor.RED;
                health = 250;
            }
            case "gelo" -> {
                entity = EntityType.STRAY;
                name = "§bSoberano Glacial";
                color = BarColor.BLUE;
                health = 220;
            }
            case "sombrio", "trevas" -> {
                entity = EntityType.WITHER_SKELETON;
                name = "§5Cavaleiro das Trevas";
                color = BarColor.PURPLE;
                health = 300;
            }
            default -> {
                player.sendMessage("§cTipos disponíveis: fogo, gelo, sombrio.");
                return;
            }
        }

        Location spawn = player.getLocation().add(player.getLocation().getDirection().multiply(5));
        LivingEntity boss = (LivingEntity) player.getWorld().spawnEntity(spawn, entity);
        boss.setCustomName(name);
        boss.setCustomNameVisible(true);
        boss.getPersistentDataContainer().set(bossKey, PersistentDataType.STRING, type.toLowerCase());
        // The boss must not carry the plugin's no-XP key entry.
        boss.getPersistentDataContainer().remove(plugin.getNoXpKey());
        // Health and damage are set only when the mob type has that attribute.
        if (boss.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) {
            boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(health);
            boss.setHealth(health);
        }
        if (boss.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE) != null) {
            boss.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(12);
        }

        BossBar bar = Bukkit.createBossBar(name, color, BarStyle.SEGMENTED_10);
        bar.setProgress(1);
        bars.put(boss.getUniqueId(), bar);
        for (Player online : boss.getWorld().getPlayers()) {
            // 6400 is 80 squared, so the bar shows to players within 80 blocks; updateBars uses
            // the same radius.
            if (online.getLocation().distanceSquared(boss.getLocation()) < 6400) bar.addPlayer(online);
        }
        player.sendMessage("§aChefe invocado: " + name);
    }

    /**
     * True for any boss tag, whatever its string value.
     */
    public boolean isBoss(Entity entity) {
        return entity.getPersistentDataContainer().has(bossKey, PersistentDataType.STRING);
    }

    /**
     * Each player in range gets the full reward, not a share. Example: with bosses.reward-range at
     * 32, a player 30 blocks away (900) is rewarded, because only more than 1024 squared is
     * skipped. Players who are not authenticated are skipped even when in range.
     */
    public void onBossDeath(LivingEntity boss, Player killer) {
        BossBar bar = bars.remove(boss.getUniqueId());
        if (bar != null) bar.removeAll();
        double range = plugin.getConfig().getDouble("bosses.reward-range", 32);
        int reward = plugin.getConfig().getInt("bosses.reward-xp", 100);
        double moneyReward = plugin.getConfig().getDouble("bosses.reward-money", 100);
        for (Player nearby : boss.getWorld().getPlayers()) {
            if (!plugin.getAuthService().isAuthenticated(nearby.getUniqueId())) continue;
            if (nearby.getLocation().distanceSquared(boss.getLocation()) > range * range) continue;
            PlayerProfile profile = plugin.getDataManager().get(nearby.getUniqueId(), nearby.getName());
            profile.bossKills++;
            // A boss grants RPG XP, not Minecraft experience.
            plugin.addRpgXp(nearby, reward);
            plugin.getEconomyService().add(nearby, moneyReward, "participação em chefe");
            plugin.getDataManager().save(profile);
            nearby.sendMessage("§6Chefe derrotado! Você recebeu " + reward + " XP e " + moneyReward + " moedas.");
        }
    }

    /**
     * Without an earlier entry the cooldown check uses 0, so a new boss attacks on its first tick.
     * The target is the nearest authenticated player strictly closer than 14 blocks (196 squared).
     * The timestamp is stored only after an attack, so with no target the boss tries again next
     * second.
     */
    private void performBossAttack(LivingEntity boss) {
        long now = System.currentTimeMillis();
        if (now - lastAttack.getOrDefault(boss.getUniqueId(), 0L) < 5000) return;
        Player target = null;
        double nearest = 14 * 14;
        for (Player online : boss.getWorld().getPlayers()) {
            if (!plugin.getAuthService().isAuthenticated(online.getUniqueId())) continue;
            double d = online.getLocation().distanceSquared(boss.getLocation());
            if (d < nearest) {
                nearest = d;
                target = online;
            }
        }
        if (target == null) return;
        String type = boss.getPersistentDataContainer().get(bossKey, PersistentDataType.STRING);
        if ("fogo".equalsIgnoreCase(type)) {
            target.damage(7.0, boss);
            target.setFireTicks(100);
            boss.getWorld().spawnParticle(Particle.FLAME, target.getLocation().add(0, 1, 0), 25, 0.5, 0.8, 0.5, 0.04);
        } else if ("gelo".equalsIgnoreCase(type)) {
            target.damage(5.0, boss);
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
            // Each ice hit adds 80 freeze ticks, capped at 160, so two hits reach the maximum.
            target.setFreezeTicks(Math.min(160, target.getFreezeTicks() + 80));
            boss.getWorld().spawnParticle(Particle.SNOWFLAKE, target.getLocation().add(0, 1, 0), 30, 0.6, 0.8, 0.6, 0.03);
        } else {
            target.damage(6.0, boss);
            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 80, 0));
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 50, 0));
            boss.getWorld().spawnParticle(Particle.LARGE_SMOKE, target.getLocation().add(0, 1, 0), 25, 0.6, 0.8, 0.6, 0.03);
        }
        lastAttack.put(boss.getUniqueId(), now);
    }

    /**
     * removeIf lets one pass both update bars and drop entries. A boss that cannot be found, for
     * example because its chunk is unloaded, only loses its bar viewers until it is loaded again;
     * one that is dead loses its bar viewers and cooldown entry.
     */
    private void updateBars() {
        bars.entrySet().removeIf(entry -> {
            Entity entity = Bukkit.getEntity(entry.getKey());
            BossBar bar = entry.getValue();
            if (entity == null) {
                bar.removeAll();
                return false;
            }
            if (!(entity instanceof LivingEntity living) || living.isDead()) {
                bar.removeAll();
                lastAttack.remove(entry.getKey());
                return true;
            }
            // A missing max-health attribute falls back to 1. The ratio is clamped to 0..1, so 125
            // health out of 250 gives 0.5.
            double max = living.getAttribute(Attribute.GENERIC_MAX_HEALTH) == null ? 1 : living.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
            bar.setProgress(Math.max(0, Math.min(1, living.getHealth() / max)));
            performBossAttack(living);
            for (Player viewer : bar.getPlayers()) if (!viewer.getWorld().equals(living.getWorld())) bar.removePlayer(viewer);
            for (Player online : living.getWorld().getPlayers()) {
                if (online.getLocation().distanceSquared(living.getLocation()) < 6400) bar.addPlayer(online);
                else bar.removePlayer(online);
            }
            return false;
        });
    }
}
