/*
 * Stand-in for the Spigot API, not the real thing: a player died; the vanilla level and experience after respawn are set here.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private int newExp;
    private int newLevel;
    private int newTotalExp;
    private boolean keepLevel;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp) { super(player, drops, droppedExp); }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }
    public int getNewExp() { return newExp; }
    public void setNewExp(int exp) { newExp = exp; }
    public int getNewLevel() { return newLevel; }
    public void setNewLevel(int level) { newLevel = level; }
    public int getNewTotalExp() { return newTotalExp; }
    public void setNewTotalExp(int exp) { newTotalExp = exp; }
    public boolean getKeepLevel() { return keepLevel; }
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
}
