/*
 * Stand-in for the Spigot API, not the real thing: a player joined to the stand-in server. What
 * the player is shown (messages, titles, the action bar, menus, boss bars, a kick) goes to the
 * server's output as "[NAME] ...". Operators hold every permission, others none.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends LivingEntity implements CommandSender, OfflinePlayer {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    private final Spigot spigot = new Spigot();
    private InventoryView openView;
    private boolean op;
    private boolean sprinting;
    private boolean flying;
    private boolean allowFlight;
    private boolean sleeping;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private float exp;
    private int level;
    private int totalExperience;

    public Player(String name, UUID id, Location at) {
        super(id, EntityType.PLAYER, at);
        this.name = name;
    }

    /** The action bar side of the player, as the real spigot() gives it. */
    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            show((type == ChatMessageType.ACTION_BAR ? "actionbar: " : "") + BaseComponent.toLegacyText(components));
        }
    }

    @Override
    public String getName() { return name; }
    public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    @Override
    public boolean hasPermission(String permission) { return op; }
    @Override
    public void sendMessage(String message) { show(message); }
    public void show(String text) { Bukkit.getServer().show(name, text); }
    public Spigot spigot() { return spigot; }
    /**
     * The fade-in, stay and fade-out times are ignored.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { show("title: " + title + " | " + subtitle); }
    /**
     * This stub does nothing here, where the real call plays the sound to this player.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {}

    public void kickPlayer(String reason) {
        show("kicked: " + reason);
        Bukkit.getServer().quit(this);
    }

    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return openView; }

    /** Fires InventoryOpenEvent; unless cancelled the player has the menu open and sees its slots. */
    public InventoryView openInventory(Inventory top) {
        InventoryView view = new InventoryView(top, inventory, top.getTitle());
        InventoryOpenEvent event = new InventoryOpenEvent(view, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        openView = view;
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < top.getSize(); i++) if (top.getItem(i) != null) slots.add(i + "=" + top.getItem(i));
        show("opens " + view.getTitle() + ": " + String.join(", ", slots));
        return view;
    }

    /**
     * This stub clears the open view without firing InventoryCloseEvent, which the real server
     * fires when an inventory is closed.
     */
    public void closeInventory() { openView = null; }

    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float value) { walkSpeed = value; }
    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float value) { flySpeed = value; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean value) { sprinting = value; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) { flying = value; }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean value) { allowFlight = value; }
    public int getLevel() { return level; }
    public void setLevel(int value) { level = value; }
    public float getExp() { return exp; }
    public void setExp(float value) { exp = value; }
    public int getTotalExperience() { return totalExperience; }
    public void setTotalExperience(int value) { totalExperience = value; }
    public int getCooldown(Material material) { return cooldowns.getOrDefault(material, 0); }
    public void setCooldown(Material material, int ticks) { cooldowns.put(material, ticks); }
    public boolean isSleeping() { return sleeping; }
    public void setSleeping(boolean value) { sleeping = value; }

    /** Gets the player out of bed, with PlayerBedLeaveEvent. */
    public void wakeup(boolean setSpawnLocation) {
        // This stub returns quietly when the player is not sleeping, while the real call throws
        // IllegalStateException. It also ignores setSpawnLocation.
        if (!sleeping) return;
        sleeping = false;
        Bukkit.getPluginManager().callEvent(new PlayerBedLeaveEvent(this));
    }

    /** The inventory becomes the drops; the player stays dead until respawned. */
    @Override
    public void die(Player by) {
        if (isDead()) return;
        markDead(by);
        closeInventory();
        sleeping = false;
        List<ItemStack> drops = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.getItem(i) != null) drops.add(inventory.getItem(i));
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, Math.min(100, level * 7));
        Bukkit.getPluginManager().callEvent(event);
        inventory.clear();
        for (ItemStack stack : event.getDrops()) new Item(getLocation(), stack);
        if (!event.getKeepLevel()) { level = event.getNewLevel(); exp = event.getNewExp(); totalExperience = event.getNewTotalExp(); }
        Bukkit.getServer().show("host", name + " died" + (by == null ? "" : ", killed by " + by.getName()));
    }

    /** Back to life at the given place, with full health. */
    public void respawn(Location at) {
        revive();
        teleport(at);
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.replaceAll((m, t) -> t - 1);
        cooldowns.values().removeIf(t -> t <= 0);
    }

    @Override
    public String toString() { return name + " " + super.toString(); }
}
