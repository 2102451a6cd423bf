/*
 * Stand-in for the Spigot API, not the real thing: the sounds the plug-in names. The stand-in
 * server plays none.
 */
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME, ENTITY_ILLUSIONER_CAST_SPELL, ENTITY_PLAYER_ATTACK_SWEEP, ENTITY_PLAYER_LEVELUP
}
