/*
 * Builds the spell catalogue, shows it to players as inventory menus, and runs spell casting and
 * two-player combos. registerThemes fills the ordered theme map once at construction, and every
 * lookup reads that map. Menu clicks arrive as action strings through handleGuiClick, which opens
 * a theme page or hands out a blaze-rod focus tagged with the spell id; using the focus leads to
 * cast. cast checks unlock level, class, cooldown and mana, then updates the PlayerProfile, scales
 * the spell's power, applies its effect and finally tests for a combo with the caster's partner.
 * Cooldowns, invites, pairs and recent casts live only in in-memory maps keyed by player UUID.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.SmallFireball;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MagicService {
    public static final String MAIN_TITLE = "§8CHK RPG | Temas mágicos";

    private final ChkRpgPlugin plugin;
    /**
     * Insertion-ordered, so the main menu, the /magia theme list and spell searches all follow the
     * order of registerThemes.
     */
    private final Map<String, Theme> themes = new LinkedHashMap<>();
    /**
     * Per player, the epoch-millisecond time before which a new cast is refused; a missing entry
     * counts as 0, so the first cast is never blocked.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Both members of a pair are keys here and point to the same ComboPair record.
     */
    private final Map<UUID, ComboPair> pairs = new HashMap<>();
    /**
     * Keyed by the invited player, with the inviter as the value, so a target holds at most one
     * pending invite and a newer invite replaces the older one.
     */
    private final Map<UUID, UUID> invites = new HashMap<>();
    /**
     * The latest uncombined cast of each paired player, read by the partner's next cast to decide
     * whether a combo fires.
     */
    private final Map<UUID, LastCast> lastCasts = new HashMap<>();

    public MagicService(ChkRpgPlugin plugin) {
        this.plugin = plugin;
        registerThemes();
    }

    /**
     * power is a base value that cast scales by theme and spell level; spells whose effect ignores
     * damage (shield, heal, jump, blink) are registered with 0.
     */
    public record Spell(String id, String name, int manaCost, double power, Effect effect) {}
    public record Theme(String id, String name, Material icon, List<Spell> spells) {}
    private record LastCast(String theme, long at) {}
    /**
     * other() returns second when the id matches first and first otherwise, so it is only
     * meaningful for one of the two ids stored in the pair.
     */
    private record ComboPair(UUID first, UUID second, boolean accepted) { UUID other(UUID id) { return first.equals(id) ? second : first; } }

    /**
     * Several constants share one branch in applyEffect, so an area variant hits the same cone of
     * targets as its single-target partner.
     */
    public enum Effect {
        FIREBALL, FIRE, AREA_FIRE, ICE, ICE_AREA, LIGHTNING, CHAIN_LIGHTNING, AREA_LIGHTNING,
        ROOT, POISON, POISON_AREA, AIR_DAMAGE, PUSH, PUSH_AREA, PULL, SHADOW, LIGHT, HEAL,
        SHIELD, JUMP, WATER, EARTH, EARTH_AREA, BLOOD, BLOOD_AREA, LIGHT_AREA, CRYSTAL,
        BLINK, CHRONO, CHAOS, CHAOS_AREA, ARCANE, ARCANE_AREA
    }

    /**
     * A spell's position inside its theme sets its unlock level (see getRequiredPlayerLevel), so
     * reordering or inserting spells here changes which level unlocks them. Spell ids must also be
     * unique across themes, because findSpell returns the first match.
     */
    private void registerThemes() {
        theme("fogo", "Fogo", Material.FIRE_CHARGE,
                spell("bola_de_fogo", "Bola de fogo", 18, 7, Effect.FIREBALL),
                spell("chuva_de_meteoros", "Chuva de meteoros", 42, 13, Effect.AREA_FIRE),
                spell("explosao_flamejante", "Explosão flamejante", 30, 10, Effect.FIRE),
                spell("dragao_de_fogo", "Dragão de fogo", 55, 17, Effect.FIREBALL),
                spell("muralha_de_chamas", "Muralha de chamas", 36, 8, Effect.AREA_FIRE));
        theme("gelo", "Gelo", Material.PACKED_ICE,
                spell("lanca_de_gelo", "Lança de gelo", 16, 7, Effect.ICE),
                spell("tempestade_congelante", "Tempestade congelante", 38, 10, Effect.ICE_AREA),
                spell("prisao_de_gelo", "Prisão de gelo", 28, 6, Effect.ROOT),
                spell("nevasca", "Nevasca", 42, 11, Effect.ICE_AREA),
                spell("dragao_de_gelo", "Dragão de gelo", 55, 16, Effect.ICE_AREA));
        theme("eletrico", "Elétrico", Material.LIGHTNING_ROD,
                spell("raio_eletrico", "Raio elétrico", 20, 9, Effect.LIGHTNING),
                spell("cadeia_de_raios", "Cadeia de raios", 34, 11, Effect.CHAIN_LIGHTNING),
                spell("tempestade_eletrica", "Tempestade elétrica", 48, 14, Effect.AREA_LIGHTNING));
        theme("natureza", "Natureza", Material.VINE,
                spell("raizes_aprisionadoras", "Raízes aprisionadoras", 18, 4, Effect.ROOT),
                spell("espinhos_venenosos", "Espinhos venenosos", 28, 7, Effect.POISON_AREA),
                spell("tempestade_de_folhas", "Tempestade de folhas", 34, 8, Effect.AIR_DAMAGE),
                spell("guardiao_da_floresta", "Guardião da floresta", 48, 12, Effect.EARTH_AREA));
        theme("trevas", "Trevas", Material.WITHER_ROSE,
                spell("esfera_sombria", "Esfera sombria", 20, 9, Effect.SHADOW),
                spell("lamina_das_sombras", "Lâmina das sombras", 28, 11, Effect.SHADOW),
                spell("prisao_obscura", "Prisão obscura", 30, 6, Effect.ROOT),
                spell("buraco_negro", "Buraco negro", 55, 15, Effect.PULL));
        theme("luz", "Luz", Material.GLOWSTONE_DUST,
                spell("raio_sagrado", "Raio sagrado", 20, 8, Effect.LIGHT),
                spell("escudo_divino", "Escudo divino", 32, 0, Effect.SHIELD),
                spell("cura_sagrada", "Cura sagrada", 35, 0, Effect.HEAL),
                spell("explosao_celestial", "Explosão celestial", 48, 14, Effect.LIGHT_AREA));
        theme("ar", "Ar", Material.FEATHER,
                spell("rajada_de_vento", "Rajada de vento", 12, 3, Effect.PUSH),
                spell("lamina_de_vento", "Lâmina de vento", 20, 8, Effect.AIR_DAMAGE),
                spell("tornado", "Tornado", 38, 9, Effect.PULL),
                spell("salto_aereo", "Salto aéreo", 20, 0, Effect.JUMP),
                spell("furacao", "Furacão", 52, 13, Effect.PUSH_AREA));
        theme("agua", "Água", Material.WATER_BUCKET,
                spell("jato_de_agua", "Jato de água", 14, 6, Effect.WATER),
                spell("onda", "Onda", 28, 8, Effect.PUSH_AREA),
                spell("prisao_de_agua", "Prisão de água", 30, 5, Effect.ROOT));
        theme("terra", "Terra", Material.DIRT,
                spell("pedras_terrestres", "Pedras terrestres", 17, 8, Effect.EARTH),
                spell("muralha_de_terra", "Muralha de terra", 28, 0, Effect.SHIELD),
                spell("terremoto", "Terremoto", 42, 12, Effect.EARTH_AREA));
        theme("sangue", "Sangue", Material.REDSTONE,
                spell("lanca_de_sangue", "Lança de sangue", 22, 10, Effect.BLOOD),
                spell("ritual_sanguineo", "Ritual sanguíneo", 38, 13, Effect.BLOOD_AREA));
        theme("veneno", "Veneno", Material.SPIDER_EYE,
                spell("dardo_venenoso", "Dardo venenoso", 15, 5, Effect.POISON),
                spell("nuvem_venenosa", "Nuvem venenosa", 35, 7, Effect.POISON_AREA));
        theme("cristal", "Cristal", Material.AMETHYST_SHARD,
                spell("estilhacos_de_cristal", "Estilhaços de cristal", 20, 8, Effect.CRYSTAL),
                spell("prisao_de_cristal", "Prisão de cristal", 32, 6, Effect.ROOT));
        theme("espaco", "Espaço", Material.ENDER_PEARL,
                spell("passo_espacial", "Passo espacial", 28, 0, Effect.BLINK),
                spell("fenda_espacial", "Fenda espacial", 42, 12, Effect.ARCANE));
        theme("tempo", "Tempo", Material.CLOCK,
                spell("lentidao_temporal", "Lentidão temporal", 30, 5, Effect.ROOT),
                spell("pulso_temporal", "Pulso temporal", 42, 10, Effect.CHRONO));
        theme("gravidade", "Gravidade", Material.ANVIL,
                spell("campo_gravitacional", "Campo gravitacional", 35, 8, Effect.PULL),
                spell("impacto_gravitacional", "Impacto gravitacional", 45, 14, Effect.EARTH_AREA));
        theme("caos", "Caos", Material.ENDER_EYE,
                spell("energia_caotica", "Energia caótica", 30, 10, Effect.CHAOS),
                spell("ruptura_do_caos", "Ruptura do caos", 50, 16, Effect.CHAOS_AREA));
        theme("arcano", "Arcano", Material.ENCHANTED_BOOK,
                spell("raio_arcano", "Raio arcano", 18, 9, Effect.ARCANE),
                spell("escudo_arcano", "Escudo arcano", 28, 0, Effect.SHIELD),
                spell("explosao_arcana", "Explosão arcana", 42, 13, Effect.ARCANE_AREA));
        theme("som", "Som", Material.NOTE_BLOCK,
                spell("onda_sonica", "Onda sônica", 22, 7, Effect.PUSH_AREA),
                spell("grito_trovejante", "Grito trovejante", 38, 11, Effect.CHRONO));
    }

    private Spell spell(String id, String name, int mana, double power, Effect effect) { return new Spell(id, name, mana, power, effect); }
    /**
     * Later calls with the same id replace the earlier theme but keep its original place in the
     * LinkedHashMap.
     */
    private void theme(String id, String name, Material icon, Spell... spells) { themes.put(id, new Theme(id, name, icon, List.of(spells))); }

    /**
     * Lays the themes out on a 54-slot grid starting at slot 10; with the 18 registered themes
     * they fill slots 10–16, 19–25 and 28–31. Each icon carries "theme:<id>" under the GUI key,
     * which handleGuiClick later reads back.
     */
    public void openMain(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, MAIN_TITLE);
        int slot = 10;
        for (Theme theme : themes.values()) {
            ItemStack item = new ItemStack(theme.icon());
            ItemMeta meta = item.getItemMeta();
            // The same profile is fetched on every pass; only the theme being read changes.
            PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
            meta.setDisplayName("§b" + theme.name() + " §7[Nv. " + p.getThemeLevel(theme.id()) + "]");
            meta.setLore(List.of("§7XP do tema: " + p.themeXp.getOrDefault(theme.id(), 0), "", "§eClique para ver as magias."));
            meta.getPersistentDataContainer().set(plugin.getGuiKey(), PersistentDataType.STRING, "theme:" + theme.id());
            item.setItemMeta(meta);
            inv.setItem(slot, item);
            slot++;
            // Skip the edge columns so the icons stay inside the inventory frame
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
            if (slot == 35) slot = 37;
        }
        player.openInventory(inv);
    }

    /**
     * The id is normalized first, so "Fogo" or "fogo" both resolve. Spells fill slots 10 onward of
     * a 27-slot inventory, and the back arrow sits in the last slot, 26.
     */
    public void openTheme(Player player, String themeId) {
        Theme theme = themes.get(normalize(themeId));
        if (theme == null) { player.sendMessage("§cTema não encontrado."); return; }
        Inventory inv = Bukkit.createInventory(null, 27, "§8Magias: " + theme.name());
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        int slot = 10;
        for (Spell spell : theme.spells()) {
            int requiredLevel = getRequiredPlayerLevel(spell.id());
            // A locked spell is still shown, as gray dye with the required level, but its "spell:"
            // tag is set all the same; giveSpellItem re-checks the level, so a click on a locked
            // entry only produces the locked message.
            boolean unlocked = p.level >= requiredLevel;
            ItemStack item = new ItemStack(unlocked ? Material.PAPER : Material.GRAY_DYE);
            ItemMeta meta = item.getItemMeta();
            int spellLevel = p.getSpellLevel(spell.id());
            meta.setDisplayName((unlocked ? "§e" : "§c§lBLOQUEADA §7- ") + spell.name() + " §7[Nv. " + spellLevel + "]");
            
            List<String> lore = new ArrayList<>();
            lore.add("§bCusto de mana: " + spell.manaCost());
            lore.add("§7Poder base: " + spell.power());
            lore.add("§7Nível necessário: §e" + requiredLevel);
            lore.add("§7Seu nível: §f" + p.level);
            lore.add("");
            if (unlocked) {
                lore.add("§aClique para receber o foco mágico");
            } else {
                lore.add("§cEvolua até o nível " + requiredLevel + " para desbloquear.");
            }
            
            meta.setLore(lore);
            meta.getPersistentDataContainer().set(plugin.getGuiKey(), PersistentDataType.STRING, "spell:" + spell.id());
            item.setItemMeta(meta);
            inv.setItem(slot, item);
            slot++;
            if (slot == 17) slot = 19;
        }
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cVoltar aos temas");
        backMeta.getPersistentDataContainer().set(plugin.getGuiKey(), PersistentDataType.STRING, "back:themes");
        back.setItemMeta(backMeta);
        inv.setItem(26, back);
        player.openInventory(inv);
    }

    /**
     * The unlock level comes from the spell's index in its theme: index 0 needs level 1, and any
     * later index needs ten times the index. For example, chuva_de_meteoros (index 1) needs level
     * 10 and muralha_de_chamas (index 4) needs level 40.
     */
    public int getRequiredPlayerLevel(String spellId) {
        String key = normalize(spellId);
        for (Theme theme : themes.values()) {
            List<Spell> spells = theme.spells();
            for (int i = 0; i < spells.size(); i++) {
                if (spells.get(i).id().equalsIgnoreCase(key)) {
                    return (i == 0) ? 1 : (i * 10);
                }
            }
        }
        // An unknown id gets Integer.MAX_VALUE, so checkSpellUnlock rejects it for every player.
        return Integer.MAX_VALUE;
    }

    /**
     * Sends the reason to the player itself, so callers only need to return when this yields
     * false.
     */
    private boolean checkSpellUnlock(Player player, String spellId) {
        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        int required = getRequiredPlayerLevel(spellId);
        if (profile.level < required) {
            player.sendMessage("§cMagia bloqueada! Você precisa do nível " + required + " e está no nível " + profile.level + ".");
            return false;
        }
        return true;
    }

    /**
     * Both "theme:" and "spell:" are six characters, so substring(6) leaves just the id. Returns
     * false for any other action, leaving it to the caller.
     */
    public boolean handleGuiClick(Player player, String action) {
        if (action.startsWith("theme:")) {
            openTheme(player, action.substring(6));
            return true;
        }
        if (action.equals("back:themes")) {
            openMain(player);
            return true;
        }
        if (action.startsWith("spell:")) {
            giveSpellItem(player, action.substring(6));
            return true;
        }
        return false;
    }

    public void giveSpellItem(Player player, String spellId) {
        Spell spell = findSpell(normalize(spellId));
        if (spell == null) {
            player.sendMessage("§cMagia não encontrada.");
            return;
        }
        // Checks the level and the class before the inventory is touched, so a rejected request
        // leaves the player's items unchanged.
        if (!checkSpellUnlock(player, spell.id())) return;
        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        // HEAL spells are only handed out to the "sacerdote" class; cast repeats this check for
        // foci that were obtained some other way.
        if (spell.effect() == Effect.HEAL && !"sacerdote".equalsIgnoreCase(profile.playerClass)) {
            player.sendMessage("§cSomente Sacerdote pode selecionar magias de cura.");
            return;
        }

        // Every existing focus is removed first, so a player holds at most one focus, for the last
        // spell chosen.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack old = player.getInventory().getItem(i);
            if (isSpellItem(old)) player.getInventory().setItem(i, null);
        }

        ItemStack focus = new ItemStack(Material.BLAZE_ROD);
        ItemMeta meta = focus.getItemMeta();
        meta.setDisplayName("§d✦ " + spell.name());
        meta.setLore(List.of(
                "§7Foco mágico CHK RPG",
                "§eBotão direito para lançar",
                "§8Não é possível guardar ao morrer."
        ));
        // The spell id is stored under the magic spell key; isSpellItem and useSpellItem recognize
        // a focus only by this tag, not by the blaze-rod material or the display name.
        meta.getPersistentDataContainer().set(plugin.getMagicSpellKey(), PersistentDataType.STRING, spell.id());
        focus.setItemMeta(meta);

        // addItem returns whatever it could not place; a non-empty result means the focus was not
        // given.
        HashMap<Integer, ItemStack> leftovers = player.getInventory().addItem(focus);
        if (!leftovers.isEmpty()) {
            player.sendMessage("§cNão foi possível entregar o foco mágico. Libere um espaço no inventário.");
            return;
        }
        player.sendMessage("§aMagia selecionada: §d" + spell.name() + "§a. Use o botão direito com o foco na mão.");
    }

    /**
     * Checks for null and hasItemMeta before reading the container, so empty slots and plain items
     * simply return false.
     */
    public boolean isSpellItem(ItemStack item) {
        return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(plugin.getMagicSpellKey(), PersistentDataType.STRING);
    }

    /**
     * Reads the id back from the focus tag and goes through the full cast path, so every lock,
     * class, cooldown and mana check still applies at use time.
     */
    public void useSpellItem(Player player, ItemStack item) {
        if (!isSpellItem(item)) return;
        String id = item.getItemMeta().getPersistentDataContainer().get(plugin.getMagicSpellKey(), PersistentDataType.STRING);
        if (id != null) cast(player, id);
    }

    public void list(Player player) {
        player.sendMessage("§bTemas mágicos: §f" + String.join("§7, §f", themes.keySet()));
        player.sendMessage("§7Use /magia para abrir o menu ou /magia usar <magia>.");
        player.sendMessage("§7Evolução: /magia evoluir tema <tema> | /magia evoluir magia <magia>.");
    }

    /**
     * theme selects whether id names a theme or a spell. A single evolution point is spent only
     * when a level is actually added; every early return keeps the points untouched.
     */
    public void evolve(Player player, boolean theme, String id) {
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        if (p.evolutionPoints < 1) {
            player.sendMessage("§cVocê não tem pontos de evolução. Ganhe níveis matando mobs.");
            return;
        }
        // Normalized so that forms with spaces or hyphens typed in a command match the registered
        // ids.
        String key = normalize(id);
        if (theme) {
            if (!themes.containsKey(key)) {
                player.sendMessage("§cTema desconhecido.");
                return;
            }
            int current = p.getThemeLevel(key);
            // The cap is read from config on each call, with 20 when the key is absent; a level
            // already at or above the cap is refused.
            int max = plugin.getConfig().getInt("magic.max-theme-level", 20);
            if (current >= max) {
                player.sendMessage("§cEsse tema já atingiu o nível máximo.");
                return;
            }
            p.themeLevels.put(key, current + 1);
            player.sendMessage("§aTema " + themes.get(key).name() + " evoluiu para o nível " + (current + 1) + "!");
        } else {
            Spell spell = findSpell(key);
            if (spell == null) {
                player.sendMessage("§cMagia não encontrada. Use /magia para consultar.");
                return;
            }
            int current = p.getSpellLevel(key);
            int max = plugin.getConfig().getInt("magic.max-spell-level", 20);
            if (current >= max) {
                player.sendMessage("§cEssa magia já atingiu o nível máximo.");
                return;
            }
            p.spellLevels.put(key, current + 1);
            player.sendMessage("§aMagia " + spell.name() + " evoluiu para o nível " + (current + 1) + "!");
        }
        // Reached only after one of the two branches raised a level, so the point is deducted and
        // saved exactly once per successful evolution.
        p.evolutionPoints--;
        plugin.getDataManager().save(p);
    }

    /**
     * The order matters: the unlock and class checks come first, then the cooldown, then mana.
     * Mana and the cooldown are only consumed once every check has passed, and the combo test runs
     * last so it sees this cast's scaled power.
     */
    public void cast(Player player, String spellId) {
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        Spell spell = findSpell(normalize(spellId));
        if (spell == null) {
            player.sendMessage("§cMagia não encontrada. Use /magia para consultar os temas.");
            return;
        }
        if (!checkSpellUnlock(player, spell.id())) return;
        if (spell.effect() == Effect.HEAL && !"sacerdote".equalsIgnoreCase(p.playerClass)) {
            player.sendMessage("§cSomente a classe Sacerdote pode usar magias de cura.");
            return;
        }

        // Wall-clock milliseconds, compared with the stored time for the next allowed cast.
        long now = System.currentTimeMillis();
        long next = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now < next) {
            // Rounds the remaining time up to whole seconds: 1500 ms left gives (1500 + 999) /
            // 1000 = 2s, and 1 ms left gives 1s.
            player.sendMessage("§cAguarde " + ((next - now + 999L) / 1000L) + "s para lançar outra magia.");
            return;
        }

        // Each theme level cuts the cost by 0.5 and each spell level by 0.75, with 1 as the floor.
        // For example, Bola de fogo (18) at theme level 2 and spell level 2 costs 18 − 1 − 1.5 =
        // 15.5.
        double cost = Math.max(1, spell.manaCost() - p.getThemeLevel(findTheme(spell.id())) * 0.5 - p.getSpellLevel(spell.id()) * 0.75);
        // The "mago" class pays 85%; in the example above 15.5 becomes 13.175, which the cast
        // message shows as 13 after the int cast.
        if ("mago".equalsIgnoreCase(p.playerClass)) cost *= 0.85;
        if (p.mana < cost) {
            player.sendMessage("§cExaustão de mana! Mana insuficiente: " + (int)p.mana + "/" + (int)plugin.getMaxMana(p) + ".");
            // Puts a 20-tick item cooldown on all blaze rods as feedback; the spell cooldown map
            // is not set on this path.
            player.setCooldown(Material.BLAZE_ROD, 20);
            return;
        }
        // The fractional cost is kept, so mana can end up with a fractional part.
        p.mana -= cost;

        // Every successful cast adds the same configured XP, 5 by default, to both the spell's
        // theme and the overall magic XP, whatever the spell's cost.
        int addXp = plugin.getConfig().getInt("magic.theme-xp-per-cast", 5);
        String themeId = findTheme(spell.id());
        p.themeXp.put(themeId, p.themeXp.getOrDefault(themeId, 0) + addXp);
        p.magicXp += addXp;
        plugin.getDataManager().save(p);
        // The configured seconds become milliseconds on top of now; the default 2 gives now +
        // 2000.
        cooldowns.put(player.getUniqueId(), now + plugin.getConfig().getLong("magic.cooldown-seconds", 2L) * 1000L);

        // Each theme level adds 10% and each spell level 15% to the base power; Bola de fogo (7)
        // at theme level 2 and spell level 2 reaches 7 × (1 + 0.2 + 0.3) = 10.5.
        double power = spell.power() * (1.0 + p.getThemeLevel(themeId) * 0.10 + p.getSpellLevel(spell.id()) * 0.15);
        applyEffect(player, spell, power);
        player.sendMessage("§b✦ " + spell.name() + " §7(-" + (int)cost + " mana)");
        // Receives the scaled power, which also sets the size of any combo damage.
        checkCombo(player, themeId, power);
    }

    /**
     * Targets are collected once, before the switch, in a 12-block cone; effects that act only on
     * the caster (shield, heal, jump, blink) ignore the list.
     */
    private void applyEffect(Player player, Spell spell, double power) {
        Vector direction = player.getLocation().getDirection().normalize();
        List<LivingEntity> targets = getTargets(player, 12.0, 0.15);
        switch (spell.effect()) {
            case FIREBALL -> {
                SmallFireball fireball = player.getWorld().spawn(player.getEyeLocation().add(direction), SmallFireball.class);
                fireball.setShooter(player);
                // This multiplies direction in place after it was used for the spawn position,
                // which is why the spawn happens first.
                fireball.setVelocity(direction.multiply(1.5));
                fireball.setIsIncendiary(false);
                fireball.setYield(0f);
                player.getWorld().spawnParticle(Particle.FLAME, player.getEyeLocation(), 18, .2, .2, .2, .02);
            }
            case FIRE, AREA_FIRE -> {
                // Each target takes the scaled power as damage attributed to the caster and burns
                // for 60 ticks.
                for (LivingEntity t : targets) { t.damage(power, player); t.setFireTicks(60); }
                player.getWorld().spawnParticle(Particle.FLAME, player.getLocation().add(0, 1, 0), 45, 3, 1, 3, .05);
            }
            case ICE, ICE_AREA -> {
                for (LivingEntity t : targets) {
                    t.damage(power, player);
                    t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                    // Freezing adds 80 ticks on each hit but never goes above 180 in total.
                    t.setFreezeTicks(Math.min(180, t.getFreezeTicks() + 80));
                }
                player.getWorld().spawnParticle(Particle.SNOWFLAKE, player.getLocation().add(0, 1, 0), 50, 3, 1, 3, .03);
            }
            case LIGHTNING, CHAIN_LIGHTNING, AREA_LIGHTNING -> {
                // Plain LIGHTNING hits at most the first target in the list and the chain and area
                // forms hit at most four; an empty list gives a count of 0 and no strikes.
                int count = spell.effect() == Effect.LIGHTNING ? Math.min(1, targets.size()) : Math.min(4, targets.size());
                for (int i = 0; i < count; i++) {
                    LivingEntity t = targets.get(i);
                    t.damage(power, player);
                    t.getWorld().strikeLightningEffect(t.getLocation());
                }
            }
            case ROOT -> {
                for (LivingEntity t : targets) {
                    // Slowness at amplifier 5 for 120 ticks stands in for the root, and the damage
                    // comes after the slow.
                    t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 120, 5));
                    t.damage(power, player);
                }
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 25, 2, .5, 2, .02);
            }
            case POISON, POISON_AREA -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 1)); }
                player.getWorld().spawnParticle(Particle.SPORE_BLOSSOM_AIR, player.getLocation().add(0, 1, 0), 35, 3, 1, 3, .02);
            }
            case PUSH, PUSH_AREA -> {
                // direction is cloned for each target; scaling it in place would compound the 1.5
                // factor on every loop pass and push later targets harder.
                for (LivingEntity t : targets) t.setVelocity(direction.clone().multiply(1.5).setY(0.55));
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation().add(0, 1, 0), 35, 2, .6, 2, .08);
            }
            case PULL -> {
                for (LivingEntity t : targets) {
                    // Points from the target toward the caster, at speed 1.1 and with a fixed
                    // upward 0.25. A target at exactly the caster's position would give a zero
                    // vector, which normalize cannot scale to unit length.
                    Vector pull = player.getLocation().toVector().subtract(t.getLocation().toVector()).normalize().multiply(1.1).setY(.25);
                    t.setVelocity(pull);
                    t.damage(power, player);
                }
                player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 45, 2, 1, 2, .1);
            }
            case SHADOW -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, 80, 0)); t.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 1)); }
                player.getWorld().spawnParticle(Particle.LARGE_SMOKE, player.getLocation().add(0, 1, 0), 40, 2, 1, 2, .04);
            }
            case LIGHT, LIGHT_AREA -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0)); }
                player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 40, 2, 1, 2, .04);
            }
            case HEAL -> {
                double max = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                // Heals 8 plus 20% of power and never above the max-health attribute. The
                // registered heal spell has base power 0, so without other changes it heals a flat
                // 8.
                player.setHealth(Math.min(max, player.getHealth() + 8 + power * 0.2));
                player.getWorld().spawnParticle(Particle.HEART, player.getLocation().add(0, 1, 0), 12, .7, .8, .7, .02);
                player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1, 1.5f);
            }
            case SHIELD -> {
                // Both buffs go to the caster only, for 120 ticks at amplifier 1.
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 120, 1));
                player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 120, 1));
                player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1, 0), 55, 1, 1, 1, .5);
            }
            case JUMP -> {
                // The horizontal push is 0.7 of the look direction and the vertical speed is fixed
                // at 1.15; slow falling covers the landing.
                player.setVelocity(direction.multiply(0.7).setY(1.15));
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0));
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 30, .5, .1, .5, .08);
            }
            case WATER -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1)); t.setVelocity(direction.clone().multiply(.8).setY(.3)); }
                player.getWorld().spawnParticle(Particle.SPLASH, player.getLocation().add(0, 1, 0), 50, 2, 1, 2, .1);
            }
            case EARTH, EARTH_AREA -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1)); }
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 0));
                player.getWorld().spawnParticle(Particle.BLOCK, player.getLocation().add(0, .2, 0), 35, 2, .2, 2, Material.DIRT.createBlockData());
            }
            case BLOOD, BLOOD_AREA -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 60, 0)); }
                player.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, player.getLocation().add(0, 1, 0), 30, 2, 1, 2, .1);
            }
            case CRYSTAL -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2)); }
                player.getWorld().spawnParticle(Particle.CRIT, player.getLocation().add(0, 1, 0), 45, 2, 1, 2, .25);
            }
            case BLINK -> {
                Location to = player.getLocation().add(direction.multiply(5));
                // The destination is five blocks along the look direction, then lifted to one
                // block above the highest block in that column, so the blink can lift the player
                // onto the surface.
                to.setY(player.getWorld().getHighestBlockYAt(to) + 1);
                // Teleports only when both the feet and head blocks are passable; otherwise
                // nothing moves, but the particles still play at the player's current location.
                if (to.getBlock().isPassable() && to.clone().add(0,1,0).getBlock().isPassable()) player.teleport(to);
                player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation(), 35, .5, 1, .5, .1);
            }
            case CHRONO -> {
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 3)); }
                player.getWorld().spawnParticle(Particle.REVERSE_PORTAL, player.getLocation().add(0, 1, 0), 45, 2, 1, 2, .1);
            }
            case CHAOS, CHAOS_AREA -> {
                PotionEffectType[] effects = {PotionEffectType.SLOWNESS, PotionEffectType.POISON, PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS};
                // Each target draws its own random effect from the four, always 80 ticks at
                // amplifier 1.
                for (LivingEntity t : targets) { t.damage(power, player); t.addPotionEffect(new PotionEffect(effects[ThreadLocalRandom.current().nextInt(effects.length)], 80, 1)); }
                player.getWorld().spawnParticle(Particle.WITCH, player.getLocation().add(0, 1, 0), 55, 2, 1, 2, .1);
            }
            case ARCANE, ARCANE_AREA -> {
                for (LivingEntity t : targets) t.damage(power, player);
                player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1, 0), 60, 2, 1, 2, .5);
            }
        }
    }

    /**
     * Starts from the entities inside a cube of half-size range, then keeps only those within
     * range measured eye to eye and whose direction from the caster's eyes has a dot product of at
     * least minDot with the look vector. With minDot 0.15, targets up to about 81° off the line of
     * sight still count.
     */
    private List<LivingEntity> getTargets(Player player, double range, double minDot) {
        List<LivingEntity> result = new ArrayList<>();
        Vector direction = player.getLocation().getDirection().normalize();
        for (Entity entity : player.getNearbyEntities(range, range, range)) {
            // Skips non-living entities, the caster and dead entities.
            if (!(entity instanceof LivingEntity target) || entity == player || entity.isDead()) continue;
            // Players who are not yet authenticated in the auth service are never targeted.
            if (target instanceof Player && !plugin.getAuthService().isAuthenticated(target.getUniqueId())) continue;
            Vector to = target.getEyeLocation().toVector().subtract(player.getEyeLocation().toVector());
            // to.normalize() changes to in place, but length() has already been read, so the
            // distance check still uses the real distance.
            if (to.length() <= range && direction.dot(to.normalize()) >= minDot) result.add(target);
        }
        return result;
    }

    /**
     * A combo fires when the partner's last recorded cast is under 8000 ms old and of a different
     * theme. Otherwise this cast is recorded as the one the partner can answer, and the partner
     * gets a notice.
     */
    private void checkCombo(Player player, String themeId, double power) {
        ComboPair pair = pairs.get(player.getUniqueId());
        if (pair == null) return;
        UUID other = pair.other(player.getUniqueId());
        Player otherPlayer = Bukkit.getPlayer(other);
        // An offline partner ends the check before this cast is recorded, so it cannot start a
        // combo either.
        if (otherPlayer == null || !otherPlayer.isOnline()) return;
        LastCast last = lastCasts.get(other);
        // Casting the same theme as the partner refreshes this player's own record instead of
        // firing, so two casts of one theme never combine.
        if (last == null || System.currentTimeMillis() - last.at() > 8000L || last.theme().equals(themeId)) {
            lastCasts.put(player.getUniqueId(), new LastCast(themeId, System.currentTimeMillis()));
            otherPlayer.sendMessage("§dSeu parceiro lançou uma magia de " + themeId + ". Combine com outro tema em até 8 segundos!");
            return;
        }
        // At least 6 damage: a power of 10.5 gives 7.875, while a power of 4 gives 3 and is raised
        // to 6.
        double comboDamage = Math.max(6, power * 0.75);
        for (Entity entity : player.getNearbyEntities(6, 6, 6)) {
            // Hits only non-player living entities within 6 blocks of the caster who finished the
            // combo, not the partner's surroundings.
            if (entity instanceof LivingEntity living && !(entity instanceof Player)) living.damage(comboDamage, player);
        }
        player.getWorld().spawnParticle(Particle.EXPLOSION, player.getLocation().add(0, 1, 0), 5, 2, 1, 2, .1);
        otherPlayer.sendTitle("§dCOMBO MÁGICO!", "§f" + themeId + " + " + last.theme(), 5, 35, 10);
        player.sendTitle("§dCOMBO MÁGICO!", "§f" + themeId + " + " + last.theme(), 5, 35, 10);
        player.playSound(player.getLocation(), Sound.ENTITY_ILLUSIONER_CAST_SPELL, 1, 1.1f);
        // Both records are cleared so one pair of casts triggers one combo; the next cast by
        // either player starts a new attempt.
        lastCasts.remove(other);
        lastCasts.remove(player.getUniqueId());
    }

    /**
     * Refuses to invite oneself. Nothing here checks whether either player is already in a pair;
     * accept ends any old pair of either player.
     */
    public boolean invite(Player sender, Player target) {
        if (sender.equals(target)) return false;
        invites.put(target.getUniqueId(), sender.getUniqueId());
        target.sendMessage("§d" + sender.getName() + " convidou você para formar uma dupla de combos mágicos. Use /combo aceitar.");
        sender.sendMessage("§aConvite enviado para " + target.getName() + ".");
        return true;
    }

    public boolean accept(Player player) {
        UUID from = invites.remove(player.getUniqueId());
        if (from == null) return false;
        // One shared record is stored under both UUIDs, so a lookup from either side finds the
        // same pair.
        ComboPair pair = new ComboPair(from, player.getUniqueId(), true);
        for (UUID member : List.of(from, player.getUniqueId())) {
            ComboPair old = pairs.remove(member);
            if (old != null) pairs.remove(old.other(member));
        }
        pairs.put(from, pair);
        pairs.put(player.getUniqueId(), pair);
        Player other = Bukkit.getPlayer(from);
        if (other != null) other.sendMessage("§dDupla de combos formada com " + player.getName() + "!");
        player.sendMessage("§dDupla de combos formada!");
        return true;
    }

    /**
     * Clears this player's pending incoming invite, both entries of the pair and any recorded
     * casts from either member.
     */
    public void cancelPair(Player player) {
        invites.remove(player.getUniqueId());
        ComboPair removed = pairs.remove(player.getUniqueId());
        if (removed != null) {
            pairs.remove(removed.other(player.getUniqueId()));
            lastCasts.remove(removed.first());
            lastCasts.remove(removed.second());
        }
    }

    /**
     * Compares ids exactly after normalizing, so it only matches the lowercase, underscore form
     * used in registerThemes; it returns null when nothing matches.
     */
    public Spell findSpell(String id) {
        String key = normalize(id);
        for (Theme theme : themes.values()) for (Spell spell : theme.spells()) if (spell.id().equals(key)) return spell;
        return null;
    }

    /**
     * Matches without regard to case but does not normalize, so the caller is expected to pass an
     * id that is already normalized.
     */
    public String findTheme(String spellId) {
        for (Theme theme : themes.values()) for (Spell spell : theme.spells()) if (spell.id().equalsIgnoreCase(spellId)) return theme.id();
        // Unknown spell ids fall back to the "arcano" theme, so the cost, XP and combo logic
        // always get some theme id.
        return "arcano";
    }

    public Map<String, Theme> getThemes() { return themes; }
    /**
     * Lowercases with the root locale and turns spaces and hyphens into underscores: "Bola de
     * Fogo" and "bola-de-fogo" both become "bola_de_fogo". A null value throws a
     * NullPointerException.
     */
    public static String normalize(String value) { return value.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'); }
}
