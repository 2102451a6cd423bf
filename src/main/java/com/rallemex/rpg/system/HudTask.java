/*
 * Runs as a repeating task over all online, authenticated players. Each run drains stamina while
 * the player sprints or regenerates it otherwise, regenerates mana, and draws an action-bar HUD of
 * health, mana, stamina, level and XP. A shared run counter triggers work on every fifth run:
 * refreshing race and class potion effects and saving the profile. The per-second config amounts
 * are applied once per run, so they only match their names if the task is scheduled once a second.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class HudTask implements Runnable {
    private final ChkRpgPlugin plugin;
    /**
     * Counts runs and is shared by all players, so the every-fifth-run work happens for everyone
     * on the same run.
     */
    private int runs = 0;
    public HudTask(ChkRpgPlugin plugin) { this.plugin = plugin; }

    @Override
    public void run() {
        runs++;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!plugin.getAuthService().isAuthenticated(player.getUniqueId())) continue;
            PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
            double maxMana = plugin.getMaxMana(p);
            double maxStamina = plugin.getMaxStamina(p);
            if (player.isSprinting()) {
                p.stamina = Math.max(0, p.stamina - plugin.getConfig().getDouble("stats.sprint-stamina-per-second", 5.0));
                if (p.stamina <= 0) player.setSprinting(false);
            } else {
                p.stamina = Math.min(maxStamina, p.stamina + plugin.getConfig().getDouble("stats.stamina-regen-per-second", 7.0));
            }
            p.mana = Math.min(maxMana, p.mana + plugin.getConfig().getDouble("stats.mana-regen-per-second", 4.0));

            // Regeneration above still happens for dead players, but their effects, HUD and
            // periodic save are skipped.
            if (player.getHealth() <= 0) continue;
            if (runs % 5 == 0) {
                String race = p.race;
                String clazz = p.playerClass;
                if ("assassino".equals(clazz) || "licano".equals(race) || "raposa".equals(race) || "felino".equals(race) || "incubo".equals(race)) {
                    // Effects last 120 ticks and are reapplied every fifth run, so they stay
                    // unbroken only while runs are at most 24 ticks apart; they are ambient, and
                    // their particles are hidden.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 120, 0, true, false));
                }
                if ("anao".equals(race)) player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 120, 0, true, false));
                if ("felino".equals(race)) player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 120, 0, true, false));
                if ("aguia".equals(race) || "anjo_caido".equals(race)) player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 120, 0, true, false));
                if ("draconiano".equals(race)) player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 120, 0, true, false));
            }

            if (plugin.getConfig().getBoolean("hud.enabled", true)) {
                double maxHealth = player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
                String hud = "§c❤" + bar(player.getHealth(), maxHealth, "§c") + " §f" + Math.round(player.getHealth()) +
                        "  §b✦" + bar(p.mana, maxMana, "§b") + " §f" + Math.round(p.mana) +
                        "  §a⚡" + bar(p.stamina, maxStamina, "§a") + " §f" + Math.round(p.stamina) +
                        "  §eNv." + p.level + " §6XP " + p.xp + "/" + plugin.getXpNeeded(p.level);
                player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(hud));
            }
            if (runs % 5 == 0) plugin.getDataManager().save(p);
        }
    }

    private String bar(double current, double max, String color) {
        // Takes the fraction of max clamped to 0..1, scales it to six cells and rounds it;
        // dividing by at least 1 avoids division by zero. For example, 30 of 60 gives 3 filled and
        // 3 empty cells.
        int filled = (int) Math.round(Math.max(0, Math.min(1, current / Math.max(1, max))) * 6);
        return color + "█".repeat(filled) + "§8" + "░".repeat(6 - filled);
    }
}
