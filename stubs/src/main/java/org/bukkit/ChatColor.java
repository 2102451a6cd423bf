/*
 * Stand-in for the Spigot API, not the real thing: the colours the plug-in names, written as the
 * legacy "§" codes.
 */
package org.bukkit;

public enum ChatColor {
    GOLD('6'), GRAY('7'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }

    public static String stripColor(String text) { return text == null ? null : text.replaceAll("§.", ""); }
}
