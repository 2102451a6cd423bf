/*
 * Runs a fixed set of four daily kill missions. Mob kills increment per-mission counters in the
 * player's profile, a 27-slot menu shows progress, and clicking a finished mission pays coins
 * through the economy service and grants RPG XP. Every entry point calls ensureDaily first, so
 * progress and claims always belong to the current local date. Each change to the profile is saved
 * immediately.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MissionService {
    public static final String MENU_TITLE = "§8Missões diárias";
    private final ChkRpgPlugin plugin;
    /**
     * target is the kill count to reach, money and xp are the reward, and icon is shown while the
     * mission is still in progress.
     */
    private record Mission(String id, String name, String description, int target, double money, int xp, Material icon) {}
    private final List<Mission> missions = List.of(
            new Mission("zombies", "Caçador de zumbis", "Derrote 10 zumbis", 10, 120, 80, Material.ROTTEN_FLESH),
            new Mission("skeletons", "Ossos ao pó", "Derrote 8 esqueletos", 8, 140, 90, Material.BONE),
            new Mission("creepers", "Perigo explosivo", "Derrote 5 creepers", 5, 180, 110, Material.GUNPOWDER),
            new Mission("any_hostile", "Exterminador", "Derrote 20 monstros hostis", 20, 250, 150, Material.IRON_SWORD)
    );

    public MissionService(ChkRpgPlugin plugin) { this.plugin = plugin; }

    public void ensureDaily(PlayerProfile p) {
        String today = LocalDate.now().toString();
        // The ISO date string differs from the stored day on the first call of a new local date,
        // or when no day is stored, and either case clears both progress and claims.
        if (!today.equals(p.missionDay)) {
            p.missionDay = today;
            p.missionProgress.clear();
            p.missionClaimed.clear();
            plugin.getDataManager().save(p);
        }
    }

    public void recordMobKill(Player player, LivingEntity mob) {
        if (!plugin.getAuthService().isAuthenticated(player.getUniqueId())) return;
        EntityType type = mob.getType();
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        ensureDaily(p);
        String key = switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> "zombies";
            case SKELETON, STRAY, BOGGED, WITHER_SKELETON -> "skeletons";
            case CREEPER -> "creepers";
            default -> null;
        };
        // A kill can advance two counters: a zombie adds to zombies and, being a Monster, also to
        // any_hostile.
        if (key != null) p.missionProgress.merge(key, 1, Integer::sum);
        if (mob instanceof Monster) p.missionProgress.merge("any_hostile", 1, Integer::sum);
        plugin.getDataManager().save(p);
    }

    public void open(Player player) {
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        ensureDaily(p);
        Inventory inv = Bukkit.createInventory(null, 27, MENU_TITLE);
        for (int i = 0; i < missions.size(); i++) {
            Mission m = missions.get(i);
            // Progress is capped at the target for display only; the stored counter can keep
            // growing past it.
            int progress = Math.min(m.target, p.missionProgress.getOrDefault(m.id, 0));
            boolean claimed = p.missionClaimed.getOrDefault(m.id, false);
            // Icon and title reflect three states, checked in order: claimed, ready to claim, in
            // progress.
            ItemStack item = new ItemStack(claimed ? Material.LIME_DYE : progress >= m.target ? Material.GOLD_INGOT : m.icon);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName((claimed ? "§a[Concluída] " : progress >= m.target ? "§e[Recompensa disponível] " : "§f") + m.name);
            meta.setLore(List.of(
                    "§7" + m.description,
                    "§7Progresso: §f" + progress + "/" + m.target,
                    "§7Recompensa: §6" + m.money + " moedas §7+ §e" + m.xp + " XP",
                    claimed ? "§aJá resgatada hoje." : progress >= m.target ? "§eClique para resgatar." : "§8Continue jogando para completar."));
            item.setItemMeta(meta);
            // Missions sit in slots 10, 12, 14 and 16, and click maps slots back to missions with
            // the same formula.
            inv.setItem(10 + i * 2, item);
        }
        ItemStack info = new ItemStack(Material.CLOCK);
        ItemMeta im = info.getItemMeta(); im.setDisplayName("§bMissões renovam diariamente");
        im.setLore(List.of("§7Complete os objetivos e clique na missão", "§7para receber moedas e XP RPG."));
        info.setItemMeta(im); inv.setItem(22, info);
        player.openInventory(inv);
    }

    public void click(Player player, int slot) {
        int index = (slot - 10) / 2;
        // Only even slots from 10 to 16 map to a mission: slot 14 gives index 2, while slot 11
        // fails the parity check.
        if (slot < 10 || slot > 16 || ((slot - 10) % 2) != 0 || index < 0 || index >= missions.size()) return;
        claim(player, missions.get(index).id);
    }

    public void claim(Player player, String id) {
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        ensureDaily(p);
        Mission m = missions.stream().filter(x -> x.id.equalsIgnoreCase(id)).findFirst().orElse(null);
        if (m == null) { player.sendMessage("§cMissão não encontrada."); return; }
        if (p.missionClaimed.getOrDefault(m.id, false)) { player.sendMessage("§cVocê já resgatou essa missão hoje."); return; }
        if (p.missionProgress.getOrDefault(m.id, 0) < m.target) { player.sendMessage("§cMissão ainda não concluída."); return; }
        // The claim is recorded and saved before the rewards are paid, and the menu reopened
        // afterwards shows the mission as completed.
        p.missionClaimed.put(m.id, true);
        plugin.getDataManager().save(p);
        plugin.getEconomyService().add(player, m.money, "missão: " + m.name);
        plugin.addRpgXp(player, m.xp);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
        open(player);
    }

    /**
     * Returns the profile's own map rather than a copy, after the daily reset check.
     */
    public Map<String, Integer> getProgress(PlayerProfile p) { ensureDaily(p); return p.missionProgress; }
}
