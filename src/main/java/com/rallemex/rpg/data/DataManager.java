/*
 * Loads and stores player profiles as one YAML file per UUID in a profiles folder, with a
 * concurrent in-memory cache in front. get serves the cache first; otherwise it reads the file, or
 * creates and immediately saves a new profile with a rolled race. save rewrites the whole file and
 * refreshes the cache. allProfiles walks the folder and pulls every profile through get, so all of
 * them end up cached, and saveAll rewrites each cached one.
 */
package com.rallemex.rpg.data;

import com.rallemex.rpg.system.RaceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class DataManager {
    private final JavaPlugin plugin;
    private final File profilesFolder;
    /**
     * Profiles are never evicted here, so every profile loaded through get or allProfiles stays in
     * memory.
     */
    private final ConcurrentHashMap<UUID, PlayerProfile> cache = new ConcurrentHashMap<>();

    public DataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.profilesFolder = new File(plugin.getDataFolder(), "profiles");
        // Created at construction so later saves have a folder to write into.
        if (!profilesFolder.exists()) profilesFolder.mkdirs();
    }

    /**
     * A null name keeps the cached name. On load it falls back to the stored name, and then to
     * "Jogador".
     */
    public PlayerProfile get(UUID uuid, String name) {
        PlayerProfile cached = cache.get(uuid);
        if (cached != null) {
            if (name != null) cached.name = name;
            return cached;
        }
        File file = file(uuid);
        PlayerProfile profile;
        if (file.exists()) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
            profile = new PlayerProfile(uuid, name == null ? yml.getString("name", "Jogador") : name);
            profile.passwordSalt = yml.getString("auth.salt", "");
            profile.passwordHash = yml.getString("auth.hash", "");
            profile.race = yml.getString("race", "humano");
            profile.playerClass = yml.getString("class", "");
            // Level is clamped to at least 1, and XP, total XP and money to at least 0, so
            // negative values stored in the file are raised on load.
            profile.level = Math.max(1, yml.getInt("level", 1));
            profile.xp = Math.max(0, yml.getLong("xp", 0));
            profile.totalXp = Math.max(0, yml.getLong("total-xp", 0));
            profile.mana = yml.getDouble("mana", 100);
            profile.stamina = yml.getDouble("stamina", 100);
            profile.evolutionPoints = yml.getInt("evolution-points", 0);
            profile.bossKills = yml.getInt("boss-kills", 0);
            profile.pvpWins = yml.getInt("pvp-wins", 0);
            profile.pvpDeaths = yml.getInt("pvp-deaths", 0);
            profile.deaths = yml.getInt("deaths", 0);
            profile.dungeonClears = yml.getInt("dungeon-clears", 0);
            profile.magicXp = yml.getLong("magic-xp", 0);
            profile.money = Math.max(0, yml.getDouble("money", plugin.getConfig().getDouble("economy.starting-balance", 0)));
            profile.missionDay = yml.getString("missions.day", "");
            // A missing section yields an empty list, so absent mission, theme or spell data
            // leaves the maps empty.
            for (String key : yml.getConfigurationSection("missions.progress") == null ? List.<String>of() : yml.getConfigurationSection("missions.progress").getKeys(false)) profile.missionProgress.put(key, yml.getInt("missions.progress." + key));
            for (String key : yml.getConfigurationSection("missions.claimed") == null ? List.<String>of() : yml.getConfigurationSection("missions.claimed").getKeys(false)) profile.missionClaimed.put(key, yml.getBoolean("missions.claimed." + key));
            profile.tamerBond = yml.getString("tamer-bond", "");
            for (String key : yml.getConfigurationSection("themes.levels") == null ? List.<String>of() : yml.getConfigurationSection("themes.levels").getKeys(false)) profile.themeLevels.put(key, yml.getInt("themes.levels." + key));
            for (String key : yml.getConfigurationSection("themes.xp") == null ? List.<String>of() : yml.getConfigurationSection("themes.xp").getKeys(false)) profile.themeXp.put(key, yml.getInt("themes.xp." + key));
            for (String key : yml.getConfigurationSection("spells") == null ? List.<String>of() : yml.getConfigurationSection("spells").getKeys(false)) profile.spellLevels.put(key, yml.getInt("spells." + key));
        } else {
            profile = new PlayerProfile(uuid, name == null ? "Jogador" : name);
            // New players get a race from RaceManager.rollRace and the configured starting
            // balance. They are saved at once so the file exists on the next load.
            profile.race = RaceManager.rollRace();
            profile.money = Math.max(0, plugin.getConfig().getDouble("economy.starting-balance", 0));
            save(profile);
        }
        cache.put(uuid, profile);
        return profile;
    }

    /**
     * Builds a fresh YAML document instead of editing the old one, so map keys removed from the
     * profile, such as cleared theme or spell levels, disappear from the file. A failed write is
     * only logged, and the profile still goes into the cache.
     */
    public void save(PlayerProfile p) {
        File file = file(p.uuid);
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("uuid", p.uuid.toString());
        yml.set("name", p.name);
        yml.set("auth.salt", p.passwordSalt);
        yml.set("auth.hash", p.passwordHash);
        yml.set("race", p.race);
        yml.set("class", p.playerClass);
        yml.set("level", p.level);
        yml.set("xp", p.xp);
        yml.set("total-xp", p.totalXp);
        yml.set("mana", p.mana);
        yml.set("stamina", p.stamina);
        yml.set("evolution-points", p.evolutionPoints);
        yml.set("boss-kills", p.bossKills);
        yml.set("pvp-wins", p.pvpWins);
        yml.set("pvp-deaths", p.pvpDeaths);
        yml.set("deaths", p.deaths);
        yml.set("dungeon-clears", p.dungeonClears);
        yml.set("magic-xp", p.magicXp);
        yml.set("money", p.money);
        yml.set("missions.day", p.missionDay);
        p.missionProgress.forEach((k,v) -> yml.set("missions.progress." + k, v));
        p.missionClaimed.forEach((k,v) -> yml.set("missions.claimed." + k, v));
        yml.set("tamer-bond", p.tamerBond);
        p.themeLevels.forEach((k, v) -> yml.set("themes.levels." + k, v));
        p.themeXp.forEach((k, v) -> yml.set("themes.xp." + k, v));
        p.spellLevels.forEach((k, v) -> yml.set("spells." + k, v));
        try { yml.save(file); } catch (IOException ex) { plugin.getLogger().severe("Nao foi possivel salvar perfil de " + p.name + ": " + ex.getMessage()); }
        cache.put(p.uuid, p);
    }


    /**
     * Files whose name is not a valid UUID are skipped. A null listing, from a missing or
     * unreadable folder, returns an empty list.
     */
    public List<PlayerProfile> allProfiles() {
        List<PlayerProfile> result = new ArrayList<>();
        File[] files = profilesFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return result;
        for (File f : files) {
            try { UUID id = UUID.fromString(f.getName().replace(".yml", "")); result.add(get(id, null)); } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    /**
     * Saves every cached profile synchronously, one file each.
     */
    public void saveAll() { cache.values().forEach(this::save); }

    private File file(UUID uuid) { return new File(profilesFolder, uuid + ".yml"); }
}
