/*
 * Mutable per-player record whose public fields are read and written directly by the services and
 * by DataManager, which maps each field to a YAML key. The maps are final and are cleared in
 * place, never replaced.
 */
package com.rallemex.rpg.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayerProfile {
    public final UUID uuid;
    public String name;
    public String passwordSalt = "";
    public String passwordHash = "";
    public String race = "Humano";
    public String playerClass = "";
    public int level = 1;
    public long xp = 0;
    public long totalXp = 0;
    public double mana = 100;
    public double stamina = 100;
    public int evolutionPoints = 0;
    public int bossKills = 0;
    public int pvpWins = 0;
    public int pvpDeaths = 0;
    public int deaths = 0;
    public int dungeonClears = 0;
    public long magicXp = 0;
    public double money = 0;
    public String missionDay = "";
    public final Map<String, Integer> missionProgress = new HashMap<>();
    public final Map<String, Boolean> missionClaimed = new HashMap<>();
    public String tamerBond = "";
    public final Map<String, Integer> themeLevels = new HashMap<>();
    public final Map<String, Integer> themeXp = new HashMap<>();
    public final Map<String, Integer> spellLevels = new HashMap<>();

    public PlayerProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * A profile counts as registered only when both hash and salt are non-null and non-blank.
     */
    public boolean isRegistered() {
        return passwordHash != null && !passwordHash.isBlank() && passwordSalt != null && !passwordSalt.isBlank();
    }

    /**
     * Keys are lowercased with the default locale and missing entries count as level 0, so stored
     * keys must be lowercase to be found.
     */
    public int getThemeLevel(String theme) { return themeLevels.getOrDefault(theme.toLowerCase(), 0); }
    public int getSpellLevel(String spell) { return spellLevels.getOrDefault(spell.toLowerCase(), 0); }
}
