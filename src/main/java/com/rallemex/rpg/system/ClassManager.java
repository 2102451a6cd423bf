/*
 * Keeps a fixed, insertion-ordered catalogue of six player classes and lets each player pick one,
 * once, through a 27-slot chest menu. open builds the menu only while the profile's playerClass is
 * blank and tags every icon with "class:<id>" under the plugin's GUI key, so a click handler can
 * read the id back and pass it to choose. choose checks the blank class again, stores the
 * lowercased id, saves the profile and reapplies class and race stats.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ClassManager {
    public static final String MENU_TITLE = "§8Escolha sua classe";
    private final ChkRpgPlugin plugin;
    /**
     * LinkedHashMap keeps registration order, so the order of the add calls in the constructor is
     * the order the icons fill the menu slots.
     */
    private final Map<String, ClassInfo> classes = new LinkedHashMap<>();

    public record ClassInfo(String id, String name, Material icon, String perk) {}

    public ClassManager(ChkRpgPlugin plugin) {
        this.plugin = plugin;
        add("guerreiro", "Guerreiro", Material.IRON_SWORD, "Mais vida e dano corpo a corpo.");
        add("mago", "Mago", Material.BLAZE_ROD, "Mais mana e eficiência mágica.");
        add("arqueiro", "Arqueiro", Material.BOW, "Velocidade e vantagem com arco.");
        add("assassino", "Assassino", Material.IRON_SWORD, "Velocidade e dano crítico.");
        add("sacerdote", "Sacerdote", Material.GOLDEN_APPLE, "Única classe que pode usar magias de cura.");
        add("domador", "Domador", Material.LEAD, "Pode criar vínculo com feras e raças semi-animais.");
    }

    private void add(String id, String name, Material icon, String perk) { classes.put(id, new ClassInfo(id, name, icon, perk)); }

    public void open(Player player) {
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        if (!p.playerClass.isBlank()) {
            player.sendMessage("§eSua classe já é permanente: §f" + getDisplay(p.playerClass) + "§e.");
            return;
        }
        Inventory inv = Bukkit.createInventory(null, 27, MENU_TITLE);
        // One slot per class: the six slots match the six registered classes, and registering a
        // seventh class would run past the end of this array.
        int[] slots = {10, 11, 12, 14, 15, 16}; int i = 0;
        for (ClassInfo info : classes.values()) {
            ItemStack item = new ItemStack(info.icon);
            ItemMeta meta = item.getItemMeta(); meta.setDisplayName("§e" + info.name);
            meta.setLore(List.of("§7" + info.perk, "", "§aClique para escolher", "§cA escolha é permanente."));
            meta.getPersistentDataContainer().set(plugin.getGuiKey(), PersistentDataType.STRING, "class:" + info.id);
            item.setItemMeta(meta); inv.setItem(slots[i++], item);
        }
        player.openInventory(inv);
    }

    public boolean choose(Player player, String id) {
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        // The blank check is repeated here because the menu can stay open, or a click can arrive,
        // after a class has already been set.
        if (!p.playerClass.isBlank()) { player.sendMessage("§cVocê já escolheu sua classe. Ela não pode ser trocada."); return false; }
        // Lookup and storage both use the lowercased id, so "Mago" and "mago" select the same
        // class and are saved as "mago".
        ClassInfo info = classes.get(id.toLowerCase()); if (info == null) return false;
        p.playerClass = id.toLowerCase(); plugin.getDataManager().save(p); plugin.applyClassAndRaceStats(player);
        player.sendMessage("§aClasse definida permanentemente: §e" + info.name + "§a!");
        player.sendMessage("§7Vantagem: " + info.perk); return true;
    }

    /**
     * Unknown ids, including legacy or hand-edited values, are shown as the raw id instead of
     * failing.
     */
    public String getDisplay(String id) { ClassInfo info = classes.get(id.toLowerCase()); return info == null ? id : info.name; }
    /**
     * Returns the live backing map, not a copy, so callers see the menu order and must not modify
     * it.
     */
    public Map<String, ClassInfo> all() { return classes; }
}
