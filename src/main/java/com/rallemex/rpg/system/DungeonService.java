/*
 * Runs wave-based dungeon expeditions at admin-defined arenas stored under "dungeons.<key>" in the
 * plugin config. A Run is shared by everyone who enters the same key: the first entrant creates it
 * and schedules wave 1. Each spawned mob carries the run key in its persistent data, so
 * onEntityDeath can find its run. When a run's mob set empties, the next wave is spawned after a
 * delay, or the run completes after the final boss wave. activeRuns, playerRuns and each Run's
 * players set are kept in step, and a run whose last player leaves, quits or dies is aborted,
 * which removes its mobs.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

public final class DungeonService {
    private final ChkRpgPlugin plugin;
    private final NamespacedKey runMobKey;
    /**
     * Runs keyed by normalized dungeon key. At most one run exists per dungeon, and later entrants
     * join it mid-expedition.
     */
    private final Map<String, Run> activeRuns = new HashMap<>();
    /**
     * Reverse index from player to run key. It is checked in enter to block joining a second
     * dungeon, and removed first in every exit path.
     */
    private final Map<UUID, String> playerRuns = new HashMap<>();
    /**
     * Return points for players who died inside a run. They are held until
     * consumePendingDeathReturn removes them, so the respawn location can be picked later.
     */
    private final Map<UUID, Location> pendingDeathReturns = new HashMap<>();
    private final Random random = new Random();

    public DungeonService(ChkRpgPlugin plugin) {
        this.plugin = plugin;
        this.runMobKey = new NamespacedKey(plugin, "dungeon-run");
    }

    public void define(Player admin, String id, int radius, int waves) {
        // normalize lowercases, turns spaces into underscores and drops anything outside a-z, 0-9,
        // _ and -, so "Cave Of Doom!" becomes "cave_of_doom". The unnormalized input is kept as
        // the display name.
        String key = normalize(id);
        if (key.isBlank()) {
            admin.sendMessage("§cNome inválido. Use letras, números e _.");
            return;
        }
        // Clamps to 8..100 blocks and 2..10 waves, so radius 5 becomes 8 and waves 12 becomes 10.
        radius = Math.max(8, Math.min(radius, 100));
        waves = Math.max(2, Math.min(waves, 10));
        Location at = admin.getLocation();
        String path = "dungeons." + key;
        plugin.getConfig().set(path + ".display", id);
        plugin.getConfig().set(path + ".world", at.getWorld().getName());
        plugin.getConfig().set(path + ".x", at.getX());
        plugin.getConfig().set(path + ".y", at.getY());
        plugin.getConfig().set(path + ".z", at.getZ());
        plugin.getConfig().set(path + ".yaw", at.getYaw());
        plugin.getConfig().set(path + ".pitch", at.getPitch());
        plugin.getConfig().set(path + ".radius", radius);
        plugin.getConfig().set(path + ".waves", waves);
        plugin.saveConfig();
        admin.sendMessage("§aMasmorra §e" + id + "§a definida nesta posição. Raio: " + radius + " blocos; ondas: " + waves + ".");
    }

    public void list(Player player) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("dungeons");
        if (section == null || section.getKeys(false).isEmpty()) {
            player.sendMessage("§eAinda não há masmorras cadastradas. Um admin pode usar /masmorra definir <nome> <raio> <ondas>.");
            return;
        }
        player.sendMessage("§6§lMasmorras disponíveis:");
        for (String id : section.getKeys(false)) {
            // Skips plain values directly under "dungeons", so only entries with their own
            // subsection are listed.
            if (!section.isConfigurationSection(id)) continue;
            String display = section.getString(id + ".display", id);
            int waves = section.getInt(id + ".waves", 3);
            player.sendMessage("§e- " + display + " §7(" + waves + " ondas) §f/masmorra entrar " + id);
        }
    }

    public void enter(Player player, String id) {
        String key = normalize(id);
        // The existing-run check comes before any config lookup, so a player already in a run gets
        // this message even for an unknown dungeon name.
        if (playerRuns.containsKey(player.getUniqueId())) {
            player.sendMessage("§cVocê já está em uma masmorra. Use /masmorra sair.");
            return;
        }
        String path = "dungeons." + key;
        if (!plugin.getConfig().contains(path + ".world")) {
            player.sendMessage("§cMasmorra não encontrada. Use /masmorra listar.");
            return;
        }
        World world = Bukkit.getWorld(plugin.getConfig().getString(path + ".world", ""));
        if (world == null) {
            player.sendMessage("§cO mundo desta masmorra não está carregado.");
            return;
        }
        Location center = new Location(world,
                plugin.getConfig().getDouble(path + ".x"),
                plugin.getConfig().getDouble(path + ".y"),
                plugin.getConfig().getDouble(path + ".z"),
                (float) plugin.getConfig().getDouble(path + ".yaw"),
                (float) plugin.getConfig().getDouble(path + ".pitch"));
        Run run = activeRuns.get(key);
        boolean created = false;
        if (run == null) {
            // Radius and waves come straight from the config here. The Run constructor enforces
            // the same minimums in case the config was edited by hand.
            run = new Run(key, center, plugin.getConfig().getInt(path + ".radius", 20), plugin.getConfig().getInt(path + ".waves", 3));
            activeRuns.put(key, run);
            created = true;
        }
        if (run.center.getWorld() == null) {
            player.sendMessage("§cMundo da masmorra indisponível.");
            return;
        }
        // The return point is captured before the teleport below, so leave and complete can send
        // the player back to where they stood.
        run.returnLocations.put(player.getUniqueId(), player.getLocation().clone());
        run.players.add(player.getUniqueId());
        playerRuns.put(player.getUniqueId(), key);
        // A late joiner is added to the boss bar only if the final wave has already created it.
        // Otherwise spawnWave adds every current player when it creates the bar.
        if (run.bossBar != null) run.bossBar.addPlayer(player);
        player.teleport(center.clone().add(0.0, 1.0, 0.0));
        player.sendMessage("§6Você entrou na masmorra §e" + id + "§6. Fique dentro da arena!");
        if (created) {
            run.wave = 1;
            player.sendTitle("§5Masmorra", "§fPrepare-se para a primeira onda", 5, 40, 10);
            // The lambda needs an effectively final reference, since run was reassigned above.
            // Wave 1 spawns 40 ticks (about 2 s) after creation, giving the title time to show.
            Run firstRun = run;
            Bukkit.getScheduler().runTaskLater(plugin, () -> spawnWave(firstRun), 40L);
        } else {
            player.sendMessage("§7Você entrou em uma expedição em andamento. Onda " + run.wave + "/" + run.totalWaves + ".");
        }
    }

    public void leave(Player player, boolean returnToMain) {
        // Removing from playerRuns first means a second leave call reports "not in a dungeon"
        // instead of touching the run again.
        String key = playerRuns.remove(player.getUniqueId());
        if (key == null) {
            player.sendMessage("§eVocê não está em uma masmorra.");
            return;
        }
        Run run = activeRuns.get(key);
        Location returnLocation = null;
        if (run != null) {
            run.players.remove(player.getUniqueId());
            returnLocation = run.returnLocations.remove(player.getUniqueId());
            if (run.bossBar != null) run.bossBar.removePlayer(player);
            // abort runs before this player is teleported below, so the run's mobs are removed
            // while this player's own return point is still used.
            if (run.players.isEmpty()) abort(run, "A expedição foi encerrada porque todos saíram.");
        }
        if (returnToMain) {
            if (returnLocation != null && returnLocation.getWorld() != null) player.teleport(returnLocation);
            else plugin.getLobbyService().sendToMainWorld(player);
        }
        player.sendMessage("§eVocê saiu da masmorra.");
    }

    public void onEntityDeath(Entity entity) {
        String key = entity.getPersistentDataContainer().get(runMobKey, PersistentDataType.STRING);
        // Entities without the run tag, and mobs whose run already ended, are ignored.
        if (key == null) return;
        Run run = activeRuns.get(key);
        if (run == null) return;
        run.mobs.remove(entity.getUniqueId());
        // bossDefeated is set only when the tracked boss itself dies, so complete can credit
        // bossKills only for a real boss kill.
        if (entity.getUniqueId().equals(run.bossId)) run.bossDefeated = true;
        // advanceScheduled stops a burst of deaths from queuing more than one advance. The flag is
        // cleared inside the task, and the task checks again that the run still exists and has
        // players, because it may have been completed or aborted during the 50-tick delay.
        if (run.mobs.isEmpty() && !run.advanceScheduled) {
            run.advanceScheduled = true;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                run.advanceScheduled = false;
                if (!activeRuns.containsKey(run.id) || run.players.isEmpty()) return;
                if (run.wave >= run.totalWaves) complete(run);
                else { run.wave++; spawnWave(run); }
            }, 50L);
        }
    }

    public void onPlayerQuit(Player player) {
        String key = playerRuns.remove(player.getUniqueId());
        if (key == null) return;
        Run run = activeRuns.get(key);
        if (run == null) return;
        run.players.remove(player.getUniqueId());
        run.returnLocations.remove(player.getUniqueId());
        // Unlike leave and death, no teleport or message is sent here, because the player is
        // already offline.
        if (run.players.isEmpty()) abort(run, "A expedição foi encerrada porque todos saíram.");
    }

    public void onPlayerDeath(Player player) {
        String key = playerRuns.remove(player.getUniqueId());
        if (key == null) return;
        Run run = activeRuns.get(key);
        if (run == null) return;
        run.players.remove(player.getUniqueId());
        Location returnLocation = run.returnLocations.remove(player.getUniqueId());
        // The return point is handed to pendingDeathReturns, not used directly, because a dead
        // player cannot be teleported until they respawn.
        if (returnLocation != null) pendingDeathReturns.put(player.getUniqueId(), returnLocation);
        if (run.bossBar != null) run.bossBar.removePlayer(player);
        if (run.players.isEmpty()) abort(run, "A expedição foi encerrada porque todos foram derrotados.");
    }

    public Location consumePendingDeathReturn(UUID playerId) { return pendingDeathReturns.remove(playerId); }

    private void spawnWave(Run run) {
        // Guards scheduled calls that fire after the run was completed, aborted or emptied.
        if (!activeRuns.containsKey(run.id) || run.players.isEmpty()) return;
        String display = plugin.getConfig().getString("dungeons." + run.id + ".display", run.id);
        for (UUID id : run.players) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) player.sendTitle("§5ONDA " + run.wave, "§f" + display, 5, 35, 10);
        }
        // The wave equal to totalWaves is always the boss wave: with 3 waves, waves 1 and 2 spawn
        // invaders and wave 3 spawns the boss.
        boolean finalWave = run.wave >= run.totalWaves;
        if (finalWave) {
            // Boss stats scale with the wave number, for example wave 3 gives 180 + 105 = 285
            // health and 16 + 4.5 = 20.5 damage.
            LivingEntity boss = spawnMob(run, EntityType.RAVAGER, "§5Guardião da Masmorra", 180.0 + (run.wave * 35.0), 16.0 + (run.wave * 1.5));
            if (boss != null) {
                run.bossId = boss.getUniqueId();
                run.bossBar = Bukkit.createBossBar("§5Guardião da Masmorra", BarColor.PURPLE, BarStyle.SEGMENTED_10);
                run.bossBar.setProgress(1.0);
                for (UUID id : run.players) { Player player = Bukkit.getPlayer(id); if (player != null) run.bossBar.addPlayer(player); }
                // The first updateBossBar call starts a self-rescheduling refresh loop for this
                // boss.
                updateBossBar(run);
            }
        } else {
            // Count grows by two per wave, capped at 16: wave 1 gives 4, wave 3 gives 8, and wave
            // 7 or later gives 16.
            int amount = Math.min(16, 2 + run.wave * 2);
            // The mob type cycles every four waves: 1 zombie, 2 skeleton, 3 cave spider, 4 witch,
            // then 5 zombie again.
            EntityType type = switch ((run.wave - 1) % 4) {
                case 0 -> EntityType.ZOMBIE;
                case 1 -> EntityType.SKELETON;
                case 2 -> EntityType.CAVE_SPIDER;
                default -> EntityType.WITCH;
            };
            for (int i = 0; i < amount; i++) {
                // Health is 20 + 4 per wave and damage is 4 + wave, so wave 2 gives 28 health and
                // 6 damage.
                double health = 20.0 + run.wave * 4.0;
                spawnMob(run, type, "§cOnda " + run.wave + " - Invasor", health, 4 + run.wave);
            }
        }
        // Nothing could be spawned: move on so the run doesn't stall
        if (run.mobs.isEmpty()) Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Only the run's existence is checked here, not its player count. Unlike the advance
            // in onEntityDeath, this path does not set advanceScheduled.
            if (!activeRuns.containsKey(run.id)) return;
            if (run.wave >= run.totalWaves) complete(run); else { run.wave++; spawnWave(run); }
        }, 40L);
    }

    private LivingEntity spawnMob(Run run, EntityType type, String name, double health, double damage) {
        Location location = findSpawn(run);
        if (location == null) return null;
        Entity spawned = run.center.getWorld().spawnEntity(location, type);
        // Removes a spawn that is not a LivingEntity and reports failure, so callers only ever
        // track mobs whose stats could be set.
        if (!(spawned instanceof LivingEntity living)) { spawned.remove(); return null; }
        living.setCustomName(name);
        living.setCustomNameVisible(true);
        // Health is set only when the mob has a max-health attribute. The max is set first so that
        // setHealth(health) stays within the allowed range.
        if (living.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) {
            living.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(health);
            living.setHealth(health);
        }
        if (living.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE) != null) {
            living.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(damage);
        }
        // This tag is the only link from a dead entity back to its run, used by onEntityDeath.
        living.getPersistentDataContainer().set(runMobKey, PersistentDataType.STRING, run.id);
        living.getPersistentDataContainer().remove(plugin.getNoXpKey());
        // Only successfully spawned mobs enter run.mobs, so a wave where every spawn failed leaves
        // the set empty and triggers the fallback in spawnWave.
        run.mobs.add(living.getUniqueId());
        return living;
    }

    private Location findSpawn(Run run) {
        World world = run.center.getWorld();
        // Tries up to 35 random points in a ring around the center. Distance is 4 plus up to
        // max(2, radius - 5), so radius 20 gives 4 to 19 blocks out.
        for (int tries = 0; tries < 35; tries++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 4.0 + random.nextDouble() * Math.max(2, run.radius - 5);
            int x = run.center.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = run.center.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            // Points in unloaded chunks are skipped (x >> 4 is the chunk coordinate), so the
            // search never forces a chunk load.
            if (!world.isChunkLoaded(x >> 4, z >> 4)) continue;
            int y = world.getHighestBlockYAt(x, z);
            if (y <= world.getMinHeight() || y + 2 >= world.getMaxHeight()) continue;
            // A point is accepted only with solid ground and two passable blocks above it, which
            // is enough headroom for a two-block-tall mob. The mob is placed at the block center,
            // one above the ground.
            if (world.getBlockAt(x, y, z).getType().isSolid()
                    && world.getBlockAt(x, y + 1, z).isPassable()
                    && world.getBlockAt(x, y + 2, z).isPassable()) {
                return new Location(world, x + 0.5, y + 1, z + 0.5);
            }
        }
        Location fallback = run.center.clone().add(2.0, 1.0, 2.0);
        // When every try fails, the fixed point two blocks diagonally from the center is used if
        // it is passable. Otherwise null is returned and spawnMob skips that mob.
        return fallback.getBlock().isPassable() ? fallback : null;
    }

    private void updateBossBar(Run run) {
        if (run.bossBar == null || run.bossId == null) return;
        Entity entity = Bukkit.getEntity(run.bossId);
        // The refresh loop ends once the boss is missing or dead, because it reschedules only
        // after these checks.
        if (!(entity instanceof LivingEntity boss) || boss.isDead()) return;
        double max = boss.getAttribute(Attribute.GENERIC_MAX_HEALTH) == null ? 1.0 : boss.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        // Progress is current over max health, clamped to 0..1, so 142.5 of 285 shows half a bar.
        run.bossBar.setProgress(Math.max(0.0, Math.min(1.0, boss.getHealth() / max)));
        Bukkit.getScheduler().runTaskLater(plugin, () -> updateBossBar(run), 10L);
    }

    private void complete(Run run) {
        // The run is removed first, so pending wave or advance tasks see it gone and do nothing.
        activeRuns.remove(run.id);
        if (run.bossBar != null) run.bossBar.removeAll();
        int reward = plugin.getConfig().getInt("dungeon-settings.reward-xp", 250);
        // Iterates a copy so the set can be cleared afterwards. Offline members are dropped from
        // playerRuns but get no reward.
        for (UUID id : new HashSet<>(run.players)) {
            Player player = Bukkit.getPlayer(id);
            playerRuns.remove(id);
            if (player == null) continue;
            PlayerProfile profile = plugin.getDataManager().get(id, player.getName());
            profile.dungeonClears++;
            // Every player still in the run at completion is credited the boss kill, not only the
            // one who landed the final hit.
            if (run.bossDefeated) profile.bossKills++;
            plugin.getDataManager().save(profile);
            plugin.addRpgXp(player, reward);
            player.sendTitle("§6MASMORRA CONCLUÍDA", "§e+" + reward + " XP RPG", 10, 70, 15);
            Location back = run.returnLocations.get(id);
            if (back != null && back.getWorld() != null) player.teleport(back);
            else plugin.getLobbyService().sendToMainWorld(player);
        }
        run.players.clear();
        run.returnLocations.clear();
    }

    private void abort(Run run, String reason) {
        activeRuns.remove(run.id);
        if (run.bossBar != null) run.bossBar.removeAll();
        // Copies are iterated because removing an entity can cause a death event, and
        // onEntityDeath changes run.mobs.
        for (UUID mobId : new HashSet<>(run.mobs)) {
            Entity entity = Bukkit.getEntity(mobId);
            if (entity != null) entity.remove();
        }
        for (UUID id : new HashSet<>(run.players)) {
            playerRuns.remove(id);
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                player.sendMessage("§c" + reason);
                // Aborted players always go to the main world, not to their stored return points,
                // which are cleared just below.
                plugin.getLobbyService().sendToMainWorld(player);
            }
        }
        run.players.clear();
        run.mobs.clear();
        run.returnLocations.clear();
    }

    private String normalize(String input) {
        return input.toLowerCase(Locale.ROOT).replace(' ', '_').replaceAll("[^a-z0-9_\\-]", "");
    }

    /**
     * Mutable state of one expedition. wave stays 0 until enter sets it to 1 for the creating
     * player.
     */
    private static final class Run {
        private final String id;
        private final Location center;
        private final int radius;
        private final int totalWaves;
        private final Set<UUID> players = new HashSet<>();
        private final Set<UUID> mobs = new HashSet<>();
        private final Map<UUID, Location> returnLocations = new HashMap<>();
        private int wave;
        private UUID bossId;
        private boolean bossDefeated;
        private boolean advanceScheduled;
        private BossBar bossBar;
        /**
         * Repeats the minimums from define (radius at least 8, at least 2 waves), so a run always
         * has a non-boss wave before the boss.
         */
        private Run(String id, Location center, int radius, int totalWaves) {
            this.id = id; this.center = center; this.radius = Math.max(8, radius); this.totalWaves = Math.max(2, totalWaves);
        }
    }
}
