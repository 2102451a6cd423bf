/*
 * Guild jobs G1-G4: the guild menus by clicks, creating, joining, inviting, leaving and dissolving,
 * the leader's edits, PvP between members and the guild's XP; then the rules they rest on.
 */
package com.rallemex.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Each test drives the plug-in only through console lines, then checks the lines players were
 * shown and what was saved to guildas.yml. Every test starts from an empty temporary folder, so a
 * guild and its id exist only after the test creates or seeds it.
 */
class GuildJobsTest extends ServerTest {

    /**
     * Reads the title of the inventory view the player has open. A click that moves to another
     * menu changes this title, so tests use it to confirm navigation.
     */
    private String title(String who) { return player(who).getOpenInventory().getTitle(); }

    /** The last match of regex in what who was shown (group 1). */
    private String last(String who, String regex) {
        // Scans every line shown since the last clear() and keeps group 1 of the final match, so a
        // later listing overrides an earlier one. For example, "(\d+)=Lobos \[" against "0=Lobos
        // [LOB] (PLAYER_HEAD)" yields "0".
        String found = null;
        for (String line : seen(who)) { Matcher m = Pattern.compile(regex).matcher(line); if (m.find()) found = m.group(1); }
        // With no match at all the test fails here rather than passing null on to a click.
        if (found == null) throw new AssertionError(who + " was not shown " + regex);
        return found;
    }

    /** Opens the search menu and clicks the head of the guild named so. */
    private void joinByHead(String who, String guild) {
        // Clearing first lets last() see only the search menu opened next, not an older listing
        // whose slots may differ.
        clear();
        run(who + " /guilda procurar");
        // The slot number is read from the menu's own listing line, so the click lands on the head
        // wherever the guild is placed.
        run("click " + who + " " + last(who, "(\\d+)=" + guild + " \\["));
    }

    /**
     * Reloads guildas.yml from disk on every call, so assertions see only what the plug-in has
     * actually saved.
     */
    private YamlConfiguration guilds() { return YamlConfiguration.loadConfiguration(new File(dataFolder(), "guildas.yml")); }

    /** The saved guild's id, by name. */
    private String idOf(String name) {
        // Walks the keys under "guilds" and returns the first whose name matches exactly. It
        // returns null when the section is missing or no guild has that name, as after a dissolve.
        ConfigurationSection all = guilds().getConfigurationSection("guilds");
        if (all != null) for (String id : all.getKeys(false)) if (name.equals(all.getString(id + ".name"))) return id;
        return null;
    }

    /**
     * Returns null for a name with no saved guild, which assertNull relies on to confirm a
     * dissolve or a refused create.
     */
    private ConfigurationSection guild(String name) { return idOf(name) == null ? null : guilds().getConfigurationSection("guilds." + idOf(name)); }

    /**
     * Member UUID strings in stored order. For a name with no saved guild this throws on the null
     * section instead of returning an empty list.
     */
    private List<String> members(String name) { return guild(name).getStringList("members"); }

    @Test
    void guildMenusWorkByClicks() {
        login("ana");
        // Without a guild, slot 10 of the main menu answers with the create usage and slot 14 says
        // the player has no guild.
        run("ana /guilda", "click ana 10");
        assertTrue(saw("ana", "Use /guilda criar <nome> [sigla] [publica|privada]"));
        run("click ana 14");
        assertTrue(saw("ana", "Você não está em uma guilda."));
        // Once Lobos exists, slot 12 opens the search menu, where Lobos is the first head, at slot
        // 0.
        run("ana /guilda criar Lobos LOB", "ana /guilda", "click ana 12");
        assertEquals("§8Procurar Guildas", title("ana"));
        assertTrue(saw("ana", "0=Lobos [LOB] (PLAYER_HEAD)"));
        // Slot 49 leaves the search menu and 16 opens the ranking; a new guild shows level 1 with
        // 0 XP.
        run("click ana 49", "click ana 16");
        assertEquals("§8Menu de Guildas", title("ana"));
        assertTrue(saw("ana", "#1 Lobos [LOB] - Nível 1 | XP 0"));
        // The member listing marks the leader and reports that nobody else is online.
        run("click ana 14", "click ana 10", "click ana 12");
        assertTrue(saw("ana", "[LÍDER] ana"));
        assertTrue(saw("ana", "Nenhum outro membro está online."));
        run("click ana 13");
        assertEquals("§8Editar Guilda", title("ana"));
        // One click each flips privacy from the default public to private and member PvP from off
        // to on, and both are written to the save at once.
        run("click ana 15", "click ana 17");
        assertTrue(saw("ana", "15=Privacidade: PRIVADA (GRAY_DYE), 17=PvP entre membros: ATIVADO (IRON_SWORD)"));
        assertFalse(guild("Lobos").getBoolean("public"));
        assertTrue(guild("Lobos").getBoolean("pvp"));
        // Slot 22 steps back one screen each time: from the edit menu to Minha Guilda, then to the
        // main menu.
        run("click ana 22");
        assertEquals("§8Minha Guilda", title("ana"));
        // Slot 16 in Minha Guilda is leaving, which the leader is refused.
        run("click ana 16");
        assertTrue(saw("ana", "O líder precisa transferir a liderança"));
        run("click ana 22");
        assertEquals("§8Menu de Guildas", title("ana"));
    }

    @Test
    void createJoinInviteLeaveAndDissolveLastAcrossARestart() {
        login("ana");
        login("bia");
        login("caio");
        // A guild is public unless "privada" is given; bia's is created private.
        run("ana /guilda criar Lobos LOB", "bia /guilda criar Ursos URS privada");
        assertTrue(saw("bia", "Guilda Ursos criada! Tipo: Privada"));
        // Lobos is public, so a head click joins at once and the leader is told.
        joinByHead("caio", "Lobos");
        assertTrue(saw("caio", "Você entrou na guilda Lobos!"));
        assertTrue(saw("ana", "caio entrou na guilda."));
        run("caio /guilda sair");
        assertTrue(saw("ana", "caio saiu da guilda."));
        // After caio leaves, only the owner's UUID remains in the saved list.
        assertEquals(List.of(uuid("ana").toString()), members("Lobos"));
        run("bia /guilda convidar caio");
        // The invite line carries the guild id that /guilda aceitar needs, and last() pulls it
        // out.
        run("caio /guilda aceitar " + last("caio", "Use /guilda aceitar (\\S+)"));
        assertTrue(saw("caio", "Você entrou na guilda Ursos"));
        // restart() stops the server and starts a new one on the same folder, so the members and
        // privacy checked next must come from the save.
        restart();
        assertEquals(List.of(uuid("bia").toString(), uuid("caio").toString()), members("Ursos"));
        assertFalse(guild("Ursos").getBoolean("public"));
        relogin("ana");
        relogin("bia");
        clear();
        // ana is refused when she tries to leave as leader, then dissolves the guild, which
        // removes it from the file.
        run("bia /guilda membros", "ana /guilda sair", "ana /guilda dissolver");
        assertTrue(saw("bia", "[Membro] caio"));
        assertTrue(saw("ana", "O líder precisa transferir a liderança"));
        assertTrue(saw("ana", "Guilda Lobos foi dissolvida."));
        assertNull(guild("Lobos"));
    }

    @Test
    void leaderRenamesRetagsTogglesAndListsTheGuild() {
        login("ana");
        // renomear takes all the remaining words, spaces kept, as the new name; sigla stores the
        // tag upper-cased, so "lobo" becomes "LOBO".
        run("ana /guilda criar Lobos LOB", "ana /guilda renomear Os Lobos Cinzentos", "ana /guilda sigla lobo");
        assertEquals("LOBO", guild("Os Lobos Cinzentos").getString("tag"));
        run("ana /guilda privacidade");
        assertTrue(saw("ana", "Guilda agora é PRIVADA."));
        assertFalse(guild("Os Lobos Cinzentos").getBoolean("public"));
        clear();
        run("ana /guilda editar");
        assertEquals("§8Editar Guilda", title("ana"));
        // From the default of off, a single click turns member PvP on.
        run("click ana 17");
        assertTrue(saw("ana", "PvP entre membros: ATIVADO"));
        assertTrue(guild("Os Lobos Cinzentos").getBoolean("pvp"));
        run("ana /guilda membros", "ana /guilda ranking");
        assertTrue(saw("ana", "Membros de Os Lobos Cinzentos:"));
        assertTrue(saw("ana", "#1 Os Lobos Cinzentos [LOBO] - Nível 1 | XP 0"));
    }

    @Test
    void membersAreSparedUntilPvpIsOnAndTheirXpFeedsTheGuild() {
        login("ana");
        login("bia");
        login("caio");
        run("ana /guilda criar Lobos LOB");
        joinByHead("bia", "Lobos");
        // While member PvP is off, both a melee hit and a projectile from a guildmate are
        // cancelled, so ana stays at 20 health.
        run("hit bia ana 3", "shoot bia ana 3");
        assertEquals(20.0, player("ana").getHealth());
        assertTrue(saw("bia", "O PvP entre membros desta guilda está desativado."));
        // caio is not in the guild, so his hit of 3 lands: 20 - 3 = 17.
        run("hit caio ana 3");
        assertEquals(17.0, player("ana").getHealth());
        // Once PvP is on, both hits of 3 land: 17 - 3 - 3 = 11.
        run("ana /guilda editar", "click ana 17", "hit bia ana 3", "shoot bia ana 3");
        assertEquals(11.0, player("ana").getHealth());
        // A member's kill adds to the guild's XP, 1 for this zombie.
        run("kill " + spawn("zombie 40 65 0").getEntityId() + " bia");
        assertEquals(1, guild("Lobos").getLong("xp"));
    }

    @Test
    void nameAndTagLengths() {
        login("ana");
        // A create with no tag is refused with the tag-length message.
        run("ana /guilda criar Os_Lobos");
        assertTrue(saw("ana", "A sigla precisa ter de 2 a 5 letras."));
        // These three are refused: a six-letter tag, a two-letter name under the minimum of 3, and
        // a 25-character name over the maximum of 24.
        run("ana /guilda criar Lobos ABCDEF", "ana /guilda criar Lu", "ana /guilda criar " + "a".repeat(25) + " AB");
        assertTrue(saw("ana", "O nome deve ter entre 3 e 24 caracteres."));
        assertNull(guild("Lu"));
        // Underscores in the name are saved as spaces, so "Os_Lobos" becomes "Os Lobos".
        run("ana /guilda criar Os_Lobos OL");
        assertEquals("OL", guild("Os Lobos").getString("tag"));
        clear();
        // A second create is refused while ana is in a guild. Tags of 1 and 6 letters both fail,
        // giving exactly two tag-length lines since the clear.
        run("ana /guilda criar Ursos URS", "ana /guilda sigla A", "ana /guilda sigla ABCDEF");
        assertTrue(saw("ana", "Você já pertence a uma guilda."));
        assertEquals(2, seen("ana").stream().filter(l -> l.contains("de 2 a 5 letras")).count());
        // A five-letter lowercase tag is the upper bound, and it is accepted and upper-cased.
        run("ana /guilda sigla abcde");
        assertEquals("ABCDE", guild("Os Lobos").getString("tag"));
    }

    @Test
    void aFullGuildRefusesUntilLevelXpCarriesOverAndRaisesTheCap() throws Exception {
        // The leader plus 19 random UUIDs fill the guild to 20 members, which the join below shows
        // to be full at level 1.
        List<String> members = new ArrayList<>(List.of(uuid("ana").toString()));
        while (members.size() < 20) members.add(UUID.randomUUID().toString());
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("guilds.g.name", "Lobos");
        yml.set("guilds.g.tag", "LOB");
        yml.set("guilds.g.owner", uuid("ana").toString());
        yml.set("guilds.g.level", 1);
        // Lobos starts at 495 XP on level 1. The warden kill below carries it past the threshold,
        // and the surplus, 5, is kept on level 2.
        yml.set("guilds.g.xp", 495);
        yml.set("guilds.g.members", members);
        // Ursos keeps more XP than Lobos will have left, so the ranking line below shows level
        // weighed before XP.
        yml.set("guilds.h.name", "Ursos");
        yml.set("guilds.h.xp", 400);
        yml.save(new File(dataFolder(), "guildas.yml"));
        // Turning off mob leveling spawns the warden with no level, and the reload that config()
        // runs comes before any guild command.
        config("mob-leveling.enabled", false);
        login("ana");
        login("bia");
        joinByHead("bia", "Lobos");
        assertTrue(saw("bia", "Esta guilda está cheia."));
        // Inviting a player is allowed while the guild is full, but accepting is refused; "g" is
        // the seeded guild's key.
        run("ana /guilda convidar bia", "bia /guilda aceitar g");
        assertTrue(saw("bia", "Guilda cheia."));
        run("kill " + spawn("warden 40 65 0").getEntityId() + " ana");
        assertEquals(2, guild("Lobos").getInt("level"));
        assertEquals(5, guild("Lobos").getLong("xp"));
        // Reaching level 2 raises the member cap to 22.
        assertEquals(22, guild("Lobos").getInt("max-members"));
        // The same invite still works after the refused accept, and with the higher cap bia
        // becomes the 21st member.
        run("bia /guilda aceitar g");
        assertEquals(21, members("Lobos").size());
        run("ana /guilda ranking");
        assertTrue(saw("ana", "#1 Lobos [LOB] - Nível 2 | XP 5"), "level ranks before XP left over");
    }

    @Test
    void aPrivateGuildNeedsALiveInvite() {
        login("bia");
        login("caio");
        run("bia /guilda criar Ursos URS privada");
        String id = idOf("Ursos");
        // A private guild refuses a head click from the search menu.
        joinByHead("caio", "Ursos");
        assertTrue(saw("caio", "Esta guilda é privada. Peça um convite ao líder."));
        // Knowing the id is not enough: without an invite, aceitar is refused.
        run("caio /guilda aceitar " + id);
        assertTrue(saw("caio", "Convite inválido ou expirado."));
        // The invite ends with the dissolved guild, so neither it nor a new guild of the same name
        // lets caio in.
        run("bia /guilda convidar caio", "bia /guilda dissolver", "bia /guilda criar Ursos URS privada");
        clear();
        run("caio /guilda aceitar " + id);
        assertTrue(saw("caio", "Convite inválido ou expirado."));
        assertEquals(1, members("Ursos").size());
    }

    @Test
    void onlyTheLeaderEditsInvitesOrDissolves() {
        login("ana");
        login("bia");
        login("caio");
        run("ana /guilda criar Lobos LOB");
        joinByHead("bia", "Lobos");
        clear();
        // Each of these four subcommands is leader-only and gives the same line, so exactly four
        // such lines must appear.
        for (String sub : new String[]{"renomear Outra", "sigla OUT", "privacidade", "dissolver"}) run("bia /guilda " + sub);
        assertEquals(4, seen("bia").stream().filter(l -> l.equals("Somente o líder pode fazer isso.")).count());
        // editar and convidar have their own refusal lines, and caio, who is in no guild, gets the
        // leader-only line for renomear.
        run("bia /guilda editar", "bia /guilda convidar caio", "caio /guilda renomear Outra");
        assertTrue(saw("bia", "Somente o líder pode editar a guilda."));
        assertTrue(saw("bia", "Você não tem permissão na guilda."));
        assertTrue(saw("caio", "Somente o líder pode fazer isso."));
        clear();
        // A member's Minha Guilda menu has no edit button, and clicking slot 13 leaves that menu
        // open.
        run("bia /guilda", "click bia 14", "click bia 13");
        assertFalse(saw("bia", "13=Editar guilda"));
        assertEquals("§8Minha Guilda", title("bia"));
        // None of the refused attempts changed the saved tag, privacy or member count.
        ConfigurationSection g = guild("Lobos");
        assertEquals("LOB", g.getString("tag"));
        assertTrue(g.getBoolean("public"));
        assertEquals(2, g.getStringList("members").size());
    }
}
