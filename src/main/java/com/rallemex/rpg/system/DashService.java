/*
 * Performs a stamina-paid horizontal dash for players who are authenticated, on foot, alive and
 * not flying, and enforces a per-player cooldown held only in memory. The checks run in the order
 * auth, state, cooldown, stamina, so a rejected dash costs nothing and does not restart the
 * cooldown. Cost, strength and cooldown are read from the config on every call, so edits take
 * effect without a restart.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class DashService {
    private final ChkRpgPlugin plugin;
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public DashService(ChkRpgPlugin plugin) { this.plugin = plugin; }

    public boolean dash(Player player) {
        if (!plugin.getAuthService().isAuthenticated(player.getUniqueId())) return false;
        if (player.isInsideVehicle() || player.isDead() || player.isFlying()) return false;

        long now = System.currentTimeMillis();
        long next = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now < next) {
            // Rounds the remaining time up to whole seconds, for example 1500 ms left gives (1500
            // + 999) / 1000 = 2, so the message never shows 0s while the dash is still blocked.
            long sec = (next - now + 999) / 1000;
            player.sendMessage("§cDash recarregando: " + sec + "s");
            return false;
        }

        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        double cost = plugin.getConfig().getDouble("stats.dash-stamina-cost", 20.0);
        if (profile.stamina < cost) {
            player.sendMessage("§cStamina insuficiente para usar Dash.");
            return false;
        }
        // Stamina is deducted and saved before the movement is applied. Nothing after this point
        // can reject the dash.
        profile.stamina -= cost;
        plugin.getDataManager().save(profile);

        // Zeroing Y before normalizing keeps the push horizontal whatever the pitch. A near-zero
        // horizontal vector falls back to +Z.
        Vector direction = player.getLocation().getDirection().setY(0).normalize();
        if (direction.lengthSquared() < 0.01) direction = new Vector(0, 0, 1);
        double strength = plugin.getConfig().getDouble("stats.dash-strength", 1.8);
        // The fixed Y of 0.22 replaces the vertical component after scaling, so every dash gets
        // the same small hop whatever the configured strength.
        player.setVelocity(direction.multiply(strength).setY(0.22));
        player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 24, 0.35, 0.20, 0.35, 0.06);
        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8f, 1.5f);
        // The cooldown is stored as an absolute timestamp and is set only on success, for example
        // 3 s gives now + 3000.
        cooldowns.put(player.getUniqueId(), now + plugin.getConfig().getLong("stats.dash-cooldown-seconds", 3) * 1000L);
        return true;
    }
}
