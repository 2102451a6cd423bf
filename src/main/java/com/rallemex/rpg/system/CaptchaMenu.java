/*
 * Shows a 27-slot chest with nine skulls, one of them a wither skull at a random position, and
 * remembers that slot for each player. Clicks come in through click, which compares the slot
 * against the stored answer. A match notifies AuthService and tells the player which command to
 * use next, and a miss hands off to onCaptchaWrong, which either reopens a fresh menu or kicks the
 * player. Listeners identify the menu by its title through isCaptchaInventory.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class CaptchaMenu {
    public static final String TITLE = "§8Verificação CHK RPG";
    private final ChkRpgPlugin plugin;
    /**
     * Inventory slot of the right answer per player, replaced on every open and removed once the
     * CAPTCHA is solved or the player leaves.
     */
    private final Map<UUID, Integer> correctSlot = new HashMap<>();
    private final Random random = new Random();

    public CaptchaMenu(ChkRpgPlugin plugin) { this.plugin = plugin; }

    public void open(Player player) {
        plugin.getAuthService().refreshTimeout(player);
        Inventory inv = Bukkit.createInventory(null, 27, TITLE);
        // Seven slots in the middle row (10 to 16) and two in the bottom row (19, 20); answerIndex
        // picks one of these nine, not a raw slot number.
        int[] slots = {10,11,12,13,14,15,16,19,20};
        int answerIndex = random.nextInt(slots.length);
        correctSlot.put(player.getUniqueId(), slots[answerIndex]);
        for (int i = 0; i < slots.length; i++) {
            Material material = i == answerIndex ? Material.WITHER_SKELETON_SKULL : Material.PLAYER_HEAD;
            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            // Skull items are tagged with the plugin's GUI key as captcha:dark or captcha:yellow;
            // the plain-meta branch sets only a display name.
            if (meta instanceof SkullMeta skull) {
                if (i == answerIndex) {
                    skull.setDisplayName("§8Cabeça escura");
                    skull.setLore(List.of("§7Selecione esta cabeça."));
                    skull.getPersistentDataContainer().set(plugin.getGuiKey(), PersistentDataType.STRING, "captcha:dark");
                } else {
                    skull.setDisplayName("§eCabeça amarela");
                    skull.setLore(List.of("§7Cabeça dourada"));
                    skull.getPersistentDataContainer().set(plugin.getGuiKey(), PersistentDataType.STRING, "captcha:yellow");
                }
                item.setItemMeta(skull);
            } else {
                meta.setDisplayName(i == answerIndex ? "§8Cabeça escura" : "§eCabeça amarela");
                item.setItemMeta(meta);
            }
            inv.setItem(slots[i], item);
        }
        player.openInventory(inv);
        player.sendTitle("§eVerificação", "§fSelecione a cabeça mais escura", 5, 50, 10);
    }

    public boolean isCaptchaInventory(String title) { return TITLE.equals(title); }

    public void remove(UUID uuid) {
        correctSlot.remove(uuid);
    }

    /**
     * With no stored answer, because no menu is open or the CAPTCHA was already solved, any click
     * counts as wrong. On a match, the answer is removed before marking the CAPTCHA as passed, so
     * a second click cannot pass it again.
     */
    public void click(Player player, int slot) {
        Integer answer = correctSlot.get(player.getUniqueId());
        if (answer != null && answer == slot) {
            correctSlot.remove(player.getUniqueId());
            plugin.getAuthService().markCaptchaPassed(player.getUniqueId());
            player.closeInventory();
            player.sendMessage("§aCAPTCHA aprovado!");
            if (plugin.getDataManager().get(player.getUniqueId(), player.getName()).isRegistered()) {
                player.sendMessage("§eAgora digite §f/login§e e depois informe sua senha na mensagem privada solicitada.");
            } else {
                player.sendMessage("§eAgora digite §f/registrar§e e depois informe senha e confirmação na mensagem privada solicitada.");
            }
        } else {
            plugin.getAuthService().onCaptchaWrong(player);
        }
    }
}
