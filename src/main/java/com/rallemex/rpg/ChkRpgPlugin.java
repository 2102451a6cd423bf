/*
 * Boots the RPG plugin. onEnable builds the namespaced keys, the profile store and every service,
 * handing each one the plugin so they can reach one another through the getters here. It then
 * registers one shared listener, one shared command executor and a HUD task that runs once a
 * second. The class also holds the shared progression math: XP thresholds, leveling, mana and
 * stamina maxima, and the health and potion effects derived from race and class. Profiles come
 * from DataManager and are written back after each change. Services must exist before the
 * listener, the commands or already-online players are handled.
 */
package com.rallemex.rpg;

import com.rallemex.rpg.command.RpgCommand;
import com.rallemex.rpg.data.DataManager;
import com.rallemex.rpg.data.PlayerProfile;
import com.rallemex.rpg.listener.RpgListener;
import com.rallemex.rpg.system.AuthService;
import com.rallemex.rpg.system.BossService;
import com.rallemex.rpg.system.CaptchaMenu;
import com.rallemex.rpg.system.ClassManager;
import com.rallemex.rpg.system.DashService;
import com.rallemex.rpg.system.DungeonService;
import com.rallemex.rpg.system.EconomyService;
import com.rallemex.rpg.system.GuildService;
import com.rallemex.rpg.system.HudTask;
import com.rallemex.rpg.system.LobbyService;
import com.rallemex.rpg.system.MagicService;
import com.rallemex.rpg.system.MissionService;
import com.rallemex.rpg.system.MobLevelService;
import com.rallemex.rpg.system.SpawnControl;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ChkRpgPlugin extends JavaPlugin {

    private DataManager dataManager;
    private AuthService authService;
    private LobbyService lobbyService;
    private CaptchaMenu captchaMenu;
    private ClassManager classManager;
    private MagicService magicService;
    private BossService bossService;
    private SpawnControl spawnControl;
    private DungeonService dungeonService;
    private GuildService guildService;
    private EconomyService economyService;
    private MissionService missionService;
    private MobLevelService mobLevelService;
    private NamespacedKey guiKey;
    private NamespacedKey noXpKey;
    private NamespacedKey magicSpellKey;
    private DashService dashService;

    @Override
    public void onEnable() {
        // Writes the bundled config only if it is absent, so the later getConfig reads return
        // defaults before any service is built.
        saveDefaultConfig();
        guiKey = new NamespacedKey(this, "gui-action");
        noXpKey = new NamespacedKey(this, "no-xp");
        magicSpellKey = new NamespacedKey(this, "magic-spell");
        dataManager = new DataManager(this);
        lobbyService = new LobbyService(this);
        authService = new AuthService(this);
        captchaMenu = new CaptchaMenu(this);
        classManager = new ClassManager(this);
        magicService = new MagicService(this);
        dashService = new DashService(this);
        bossService = new BossService(this);
        spawnControl = new SpawnControl(this);
        dungeonService = new DungeonService(this);
        guildService = new GuildService(this);
        economyService = new EconomyService(this);
        missionService = new MissionService(this);
        mobLevelService = new MobLevelService(this);

        // Created after all services, since the listener is built with the plugin and may look
        // services up through the getters.
        RpgListener listener = new RpgListener(this);
        getServer().getPluginManager().registerEvents(listener, this);

        RpgCommand command = new RpgCommand(this);
        // One executor instance serves every command name. Names not declared in the plugin
        // descriptor make getCommand return null and are skipped.
        for (String name : new String[]{"registrar","login","logout","captcha","classe","classeadmin","raca","magia","status","rank","criarlobby","salvarlobby","setspawn","spawn","lobby","resetmap","combo","chefe","vincular","vincularfera","masmorra","guilda","dinheiro","pagar","missao","mobnivel","dash"}) {
            if (getCommand(name) != null) getCommand(name).setExecutor(command);
        }

        // Runs first after 20 ticks and then every 20 ticks, about once per second at the normal
        // tick rate.
        Bukkit.getScheduler().runTaskTimer(this, new HudTask(this), 20L, 20L);

        // Players already online, such as after a reload, get no join event, so their profiles are
        // loaded and they are sent through authentication here. With auth disabled, the captcha is
        // marked passed before complete is called.
        for (Player p : Bukkit.getOnlinePlayers()) {
            dataManager.get(p.getUniqueId(), p.getName());
            if (getConfig().getBoolean("auth.enabled", true)) authService.begin(p);
            else { authService.markCaptchaPassed(p.getUniqueId()); authService.complete(p); }
        }
        getLogger().info("CHK RPG ativado. Alvo: Mohist/Spigot 1.21.1 - Java 21.");
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before the store was built; otherwise this flushes every
        // cached profile.
        if (dataManager != null) dataManager.saveAll();
    }

    public DataManager getDataManager() { return dataManager; }
    public AuthService getAuthService() { return authService; }
    public LobbyService getLobbyService() { return lobbyService; }
    public CaptchaMenu getCaptchaMenu() { return captchaMenu; }
    public ClassManager getClassManager() { return classManager; }
    public MagicService getMagicService() { return magicService; }
    public BossService getBossService() { return bossService; }
    public SpawnControl getSpawnControl() { return spawnControl; }
    public DungeonService getDungeonService() { return dungeonService; }
    public GuildService getGuildService() { return guildService; }
    public EconomyService getEconomyService() { return economyService; }
    public MissionService getMissionService() { return missionService; }
    public MobLevelService getMobLevelService() { return mobLevelService; }
    public NamespacedKey getGuiKey() { return guiKey; }
    public NamespacedKey getNoXpKey() { return noXpKey; }
    public NamespacedKey getMagicSpellKey() { return magicSpellKey; }
    public DashService getDashService() { return dashService; }

    /**
     * Linear threshold for leaving a level, and levels below 1 are treated as 1. With defaults,
     * level 1 needs 100 XP, level 2 needs 135 and level 3 needs 170.
     */
    public int getXpNeeded(int level) {
        return getConfig().getInt("stats.xp-per-level-base", 100)
                + Math.max(0, level - 1) * getConfig().getInt("stats.xp-per-level-increase", 35);
    }

    /**
     * Ignores non-positive amounts and players who are not authenticated, and the XP also feeds
     * the guild. The loop can pass several levels at once: with defaults, 250 XP at level 1 with 0
     * stored leaves level 3 with 15 XP and two evolution points. Stats are reapplied only if a
     * level was gained, but the profile is saved either way.
     */
    public void addRpgXp(Player p, int amount) {
        if (amount <= 0 || !authService.isAuthenticated(p.getUniqueId())) return;
        PlayerProfile profile = dataManager.get(p.getUniqueId(), p.getName());
        profile.xp += amount;
        profile.totalXp += amount;
        if (guildService != null) guildService.addGuildXp(p.getUniqueId(), amount);
        p.sendMessage(ChatColor.YELLOW + "+" + amount + " XP RPG");
        boolean leveledUp = false;
        // The threshold is re-read on each pass because it grows with the level just gained.
        while (profile.xp >= getXpNeeded(profile.level)) {
            profile.xp -= getXpNeeded(profile.level);
            profile.level++;
            profile.evolutionPoints += getConfig().getInt("magic.evolution-points-per-level", 1);
            leveledUp = true;
            p.sendTitle(ChatColor.GOLD + "NÍVEL " + profile.level, ChatColor.YELLOW + "Você ganhou um ponto de evolução!", 5, 45, 10);
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.25f);
        }
        if (leveledUp) applyClassAndRaceStats(p);
        dataManager.save(profile);
    }

    /**
     * Race is compared lowercased in the root locale, while class is compared exactly. Example
     * with the default base: a level 5 elfo mago gets 100 + 10 + 35 + 8 = 153.
     */
    public double getMaxMana(PlayerProfile profile) {
        double value = getConfig().getDouble("stats.base-mana", 100);
        String race = profile.race.toLowerCase(Locale.ROOT);
        if (race.equals("elfo")) value += 10;
        if (race.equals("fada")) value += 15;
        if (race.equals("elfo_negro")) value += 12;
        if (race.equals("demonio")) value += 12;
        if (race.equals("demonio_ancestral")) value += 20;
        if (race.equals("anjo_caido")) value += 10;
        if ("mago".equals(profile.playerClass)) value += 35;
        if ("sacerdote".equals(profile.playerClass)) value += 10;
        return value + Math.max(0, profile.level - 1) * 2.0;
    }

    /**
     * Unlike getMaxMana, race and class here are compared exactly as stored. Example: a level 3
     * raposa arqueiro gets 100 + 10 + 20 + 3 = 133.
     */
    public double getMaxStamina(PlayerProfile profile) {
        double value = getConfig().getDouble("stats.base-stamina", 100);
        if ("licano".equals(profile.race) || "raposa".equals(profile.race) || "felino".equals(profile.race)) value += 10;
        if ("incubo".equals(profile.race)) value += 10;
        if ("arqueiro".equals(profile.playerClass) || "assassino".equals(profile.playerClass)) value += 20;
        return value + Math.max(0, profile.level - 1) * 1.5;
    }

    /**
     * Sets max health from config, level and race or class. It then applies 160-tick, level-0
     * ambient potion effects without particles for matching races and classes. Finally it clamps
     * stored mana and stamina into the range 0 to their current maximum and saves. Example: a
     * level 11 anao guerreiro gets 20 + 2 + 2 + 6 = 30 health.
     */
    public void applyClassAndRaceStats(Player p) {
        PlayerProfile profile = dataManager.get(p.getUniqueId(), p.getName());
        double baseHealth = getConfig().getDouble("stats.base-health", 20);
        baseHealth += Math.max(0, profile.level - 1) * 0.2;
        if ("anao".equals(profile.race)) baseHealth += 2;
        if ("urso".equals(profile.race)) baseHealth += 4;
        if ("draconiano".equals(profile.race)) baseHealth += 3;
        if ("guerreiro".equals(profile.playerClass)) baseHealth += 6;
        if (p.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) {
            p.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(baseHealth);
            // Current health is kept, but capped at the new maximum and raised to at least 1.
            p.setHealth(Math.min(baseHealth, Math.max(1, p.getHealth())));
        }
        if ("assassino".equals(profile.playerClass) || "licano".equals(profile.race) || "raposa".equals(profile.race) || "felino".equals(profile.race) || "incubo".equals(profile.race)) {
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 160, 0, true, false));
        }
        if ("anao".equals(profile.race)) p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 160, 0, true, false));
        if ("felino".equals(profile.race)) p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 160, 0, true, false));
        if ("aguia".equals(profile.race) || "anjo_caido".equals(profile.race)) p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 160, 0, true, false));
        if ("draconiano".equals(profile.race)) p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 160, 0, true, false));
        profile.mana = Math.min(Math.max(0, profile.mana), getMaxMana(profile));
        profile.stamina = Math.min(Math.max(0, profile.stamina), getMaxStamina(profile));
        dataManager.save(profile);
    }

    /**
     * Clears level, XP and magic progress but leaves race, class, money and counters untouched.
     * Mana and stamina are refilled using the level 1 maxima, because the level is reset first.
     */
    public void resetProgressOnRespawn(Player p) {
        PlayerProfile profile = dataManager.get(p.getUniqueId(), p.getName());
        profile.level = 1;
        profile.xp = 0;
        profile.magicXp = 0;
        profile.evolutionPoints = 0;
        profile.themeLevels.clear();
        profile.themeXp.clear();
        profile.spellLevels.clear();
        profile.mana = getMaxMana(profile);
        profile.stamina = getMaxStamina(profile);
        dataManager.save(profile);
        // Runs after the save and saves again itself, so the lower level 1 health maximum is in
        // place before health is filled.
        applyClassAndRaceStats(p);
        if (p.getAttribute(Attribute.GENERIC_MAX_HEALTH) != null) {
            // getValue includes attribute modifiers, so the player is filled to the effective
            // maximum, not only the base.
            p.setHealth(p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        }
        p.sendMessage(ChatColor.RED + "Você renasceu! Seu nível, XP e evoluções foram resetados.");
        p.sendMessage(ChatColor.GRAY + "Sua raça e sua classe permanente foram mantidas.");
    }
}
