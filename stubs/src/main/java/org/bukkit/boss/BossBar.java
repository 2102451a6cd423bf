/*
 * Stand-in for the Spigot API, not the real thing: a boss bar. A player who gets the bar or loses
 * it is shown "bossbar shown: TITLE" or "bossbar hidden: TITLE".
 */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

public class BossBar {
    private final String title;
    private final BarColor color;
    private final BarStyle style;
    private final Set<Player> players = new LinkedHashSet<>();
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) { this.title = title; this.color = color; this.style = style; }

    public String getTitle() { return title; }
    public BarColor getColor() { return color; }
    public BarStyle getStyle() { return style; }
    public double getProgress() { return progress; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void setProgress(double value) {
        if (value < 0 || value > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + value + ")");
        progress = value;
    }

    public void addPlayer(Player player) { if (players.add(player)) player.show("bossbar shown: " + title); }
    public void removePlayer(Player player) { if (players.remove(player)) player.show("bossbar hidden: " + title); }
    public void removeAll() { for (Player p : getPlayers()) removePlayer(p); }
}
