/*
 * Keeps each player's coin balance in their stored profile. balance reads it, while add and take
 * change it and save the profile at once. pay chains a take on the sender with a credit to an
 * online, authenticated receiver. money formats amounts with digit grouping and two decimals, then
 * appends the currency word, and every message here uses it.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.text.DecimalFormat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class EconomyService {
    private final ChkRpgPlugin plugin;
    private final DecimalFormat format = new DecimalFormat("#,##0.00");

    public EconomyService(ChkRpgPlugin plugin) { this.plugin = plugin; }

    public double balance(Player player) { return plugin.getDataManager().get(player.getUniqueId(), player.getName()).money; }

    /**
     * Amounts of zero or below are ignored silently and send no message.
     */
    public void add(Player player, double amount, String reason) {
        if (amount <= 0) return;
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        p.money += amount;
        plugin.getDataManager().save(p);
        // money() already appends the currency name
        player.sendMessage("§a+ " + money(amount) + " §7(" + reason + ")");
    }

    public boolean take(Player player, double amount) {
        if (amount <= 0) return false;
        PlayerProfile p = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        // The small tolerance lets a balance that falls short only by floating-point error still
        // cover the amount; for example, a balance of 9.999999 covers a take of 10.
        if (p.money + 0.00001 < amount) return false;
        p.money -= amount;
        plugin.getDataManager().save(p);
        return true;
    }

    public boolean pay(Player from, String targetName, double amount) {
        if (amount <= 0 || !Double.isFinite(amount)) return false;
        Player target = Bukkit.getPlayerExact(targetName);
        if (target == null || target.equals(from) || !plugin.getAuthService().isAuthenticated(target.getUniqueId())) return false;
        // The sender is debited first, and the receiver is credited only if that succeeds, so a
        // failed take leaves both balances unchanged.
        if (!take(from, amount)) return false;
        PlayerProfile receiver = plugin.getDataManager().get(target.getUniqueId(), target.getName());
        receiver.money += amount;
        plugin.getDataManager().save(receiver);
        target.sendMessage("§aVocê recebeu " + money(amount) + " de " + from.getName() + ".");
        from.sendMessage("§aVocê enviou " + money(amount) + " para " + target.getName() + ".");
        return true;
    }

    public String money(double amount) { return format.format(amount) + " moedas"; }
}
