/*
 * Character jobs C1-C12 (profiles, /status, /raca, /classe, /classeadmin, /rank, XP, HUD, dash,
 * stamina and class damage, death, sleep), then the rules under them.
 */
package com.rallemex.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * Tests the character systems through scripted commands on a simulated server: profiles seeded as
 * YAML before login, stats shown by /status and /rank, class and race effects, XP and levelling,
 * the HUD action bar, dash, stamina costs, death and sleep. Each test seeds a profile, logs in,
 * runs commands, ticks, hits and kills, and then compares saved profile fields, player attributes
 * and the exact messages seen. The helpers at the top read several saved integers at once, the max
 * health attribute, and the mana and stamina numbers from the last action bar.
 */
class CharacterJobsTest extends ServerTest {

    /**
     * Reads each key as an int from the saved profile, in the order given, so one list assertion
     * can check several fields.
     */
    private List<Integer> ints(String name, String... keys) { return Stream.of(keys).map(k -> saved(name).getInt(k)).toList(); }

    private static double maxHealth(Player p) { return p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue(); }

    /** Mana and stamina on the player's last action bar. */
    private int[] hud(String name) {
        // Only the last action bar counts; the regex takes the number after the ✦ bar as mana and
        // the one after the ⚡ bar as stamina, and the find assertion fails the test when no bar
        // matches.
        List<String> bars = seen(name).stream().filter(l -> l.startsWith("actionbar: ")).toList();
        Matcher m = Pattern.compile("✦[█░]* (\\d+)  ⚡[█░]* (\\d+)").matcher(bars.get(bars.size() - 1));
        assertTrue(m.find());
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
    }

    @Test
    void profilesSurviveARestartAndAReloadSendsOnlinePlayersThroughLogin() throws Exception {
        // The profile sets level 7; the class comes from a click on slot 11 (Mago) and the 50
        // coins from an admin grant, so all three must survive the restart.
        profile("ana", "level: 7\n");
        login("ana");
        run("ana /classe", "click ana 11", "op ana", "ana /dinheiro dar ana 50");
        assertEquals("mago", saved("ana").getString("class"));
        restart();
        relogin("ana");
        clear();
        run("ana /status");
        assertTrue(saw("ana", "Nível: 7") && saw("ana", "Dinheiro: 50.00 moedas") && saw("ana", "Classe: Mago"));
        // A reload keeps ana online but drops her login, so she must pass the CAPTCHA and /login
        // again after ten ticks; the level is still 7 afterwards.
        run("reload", "ana /status");
        assertTrue(saw("ana", "Faça a verificação e autenticação primeiro"));
        run("tick 10");
        clear();
        run("click ana " + darkSkull("ana"), "ana /login", "ana " + PASSWORD, "ana /status");
        assertTrue(saw("ana", "Autenticação concluída!") && saw("ana", "Nível: 7"));
    }

    @Test
    void statusShowsEveryStat() throws Exception {
        profile("ana", "race: elfo\nclass: mago\nlevel: 3\nxp: 40\nmana: 60\nevolution-points: 2\nmoney: 12.5\n");
        login("ana");
        clear();
        run("ana /status");
        // Money 12.5 shows with two decimals, and the level-3 XP goal is 170; action-bar lines are
        // filtered out, so the status block must match line for line.
        assertEquals(List.of("-------------------------------", "CHK RPG | ana", "Vida: 20/20", "Mana: 60/149", "Stamina: 100/103",
                "Nível: 3 | XP: 40/170", "Pontos de evolução: 2", "Dinheiro: 12.50 moedas", "Raça: Elfo | Classe: Mago",
                "-------------------------------"), seen("ana").stream().filter(l -> !l.startsWith("actionbar")).toList());
    }

    @Test
    void racaShowsTheRaceRolledAtFirstJoinAndItsPerk() throws Exception {
        login("ana");
        // The race is drawn at the first join and saved, while bia's seeded anjo_caido race shows
        // its fixed perk text.
        assertFalse(saved("ana").getString("race").isBlank(), "rolled and saved at the first join");
        profile("bia", "race: anjo_caido\n");
        login("bia");
        clear();
        run("bia /raca");
        assertEquals(List.of("Sua raça: Anjo Caído", "Vantagem: +10 de mana máxima e queda lenta.", "Raça sorteada uma vez e permanente."), seen("bia"));
    }

    @Test
    void classMenuClickFixesTheClassAndAppliesItsStats() throws Exception {
        profile("ana", "");
        Player ana = login("ana");
        run("ana /classe");
        // The menu lists slots 10, 11, 12 and 14 with their icons, and before any choice ana has
        // no speed effect.
        assertTrue(saw("ana", "opens Escolha sua classe: 10=Guerreiro (IRON_SWORD), 11=Mago (BLAZE_ROD), 12=Arqueiro (BOW), 14=Assassino"));
        assertEquals(null, ana.getPotionEffect(PotionEffectType.SPEED));
        run("click ana 14");
        assertTrue(saw("ana", "Classe definida permanentemente: Assassino!"));
        assertEquals("assassino", saved("ana").getString("class"));
        // Choosing Assassino saves the class and grants speed; a second /classe only reports the
        // fixed class, and max stamina is then 120.
        assertNotNull(ana.getPotionEffect(PotionEffectType.SPEED));
        run("ana /classe", "ana /status");
        assertTrue(saw("ana", "Sua classe é permanente: Assassino") && saw("ana", "Stamina: 100/120"));
    }

    @Test
    void classeAdminSetsOrClearsAClassForAdminsOnly() throws Exception {
        profile("bia", "");
        login("ana");
        Player bia = login("bia");
        run("ana /classeadmin bia guerreiro");
        assertTrue(saw("ana", "Sem permissão."));
        // Once op, a missing class gives the usage line, an unknown class "não encontrada" and an
        // offline target "precisa estar online"; none of them change bia's empty class.
        run("op ana", "ana /classeadmin bia", "ana /classeadmin bia paladino", "ana /classeadmin zeca mago");
        assertTrue(saw("ana", "Use: /classeadmin") && saw("ana", "Classe não encontrada.") && saw("ana", "Jogador precisa estar online."));
        assertEquals("", saved("bia").getString("class"));
        // Upper-case GUERREIRO is accepted and saved lower-case, raising max health from 20 to 26;
        // limpar empties the class and max health returns to 20.
        run("ana /classeadmin bia GUERREIRO");
        assertTrue(saw("bia", "Sua classe foi atualizada pela administração."));
        assertEquals("guerreiro", saved("bia").getString("class"));
        assertEquals(26.0, maxHealth(bia));
        run("ana /classeadmin bia limpar");
        assertEquals("", saved("bia").getString("class"));
        assertEquals(20.0, maxHealth(bia));
    }

    @Test
    void rankShowsEachCategoryWithTheOwnPlace() throws Exception {
        profile("ana", "level: 2\nboss-kills: 3\ndeaths: 5\npvp-wins: 1\n");
        profile("bia", "magic-xp: 40\nmoney: 9\ndungeon-clears: 2\n");
        login("ana");
        // Each row holds the /rank argument, the heading, the top entry and ana's place; the empty
        // argument gives the level ranking, and in mortes bia's 0 deaths beat ana's 5, so fewer
        // deaths rank higher.
        String[][] table = {{"", "Ranking de nível", "#1 ana — Nível 2 | 0 XP total", "#1"}, {"chefes", "Ranking de chefes", "#1 ana — 3 chefes", "#1"},
                {"magia", "Ranking de magia", "#1 bia — 40 MXP", "#2"}, {"dinheiro", "Ranking de riqueza", "#1 bia — 9.00 moedas", "#2"},
                {"mortes", "Ranking de menor número de mortes", "#1 bia — 0 mortes", "#2"}, {"masmorras", "Ranking de masmorras", "#1 bia — 2 masmorras", "#2"},
                {"pvp", "Ranking PvP", "#1 ana — 1 vitórias", "#1"}};
        for (String[] row : table) {
            clear();
            run("ana /rank " + row[0]);
            List<String> lines = seen("ana").stream().filter(l -> !l.startsWith("actionbar")).toList();
            // Ignoring action bars, the heading and top entry are the first two lines and ana's
            // place is the fourth.
            assertEquals(List.of(row[1], row[2]), lines.subList(0, 2), row[0]);
            assertEquals("Sua posição nesta categoria: " + row[3], lines.get(3), row[0]);
        }
    }

    @Test
    void killingAMonsterGivesXpAndLevelsUpWithTitlePointAndStats() throws Exception {
        // At 95 XP one zombie kill passes the 100 XP goal of level 1, giving level 2, one
        // evolution point and 20.2 max health.
        profile("ana", "xp: 95\n");
        Player ana = login("ana");
        LivingEntity zombie = spawn("zombie 5 65 5");
        run("kill " + zombie.getEntityId() + " ana");
        assertTrue(saw("ana", "XP RPG") && saw("ana", "title: NÍVEL 2 | Você ganhou um ponto de evolução!"));
        assertEquals(List.of(2, 1), ints("ana", "level", "evolution-points"));
        assertEquals(20.2, maxHealth(ana), 1e-9);
    }

    @Test
    void hudEverySecondDrainsStaminaWhileSprintingAndRegenerates() throws Exception {
        profile("ana", "mana: 50\nstamina: 50\n");
        login("ana");
        join("bia");
        clear();
        run("tick 20");
        // Twenty ticks give ana exactly one action bar, ending in level 1 and XP 0/100; bia joined
        // but never logged in, so she gets none.
        assertEquals(1, seen("ana").stream().filter(l -> l.startsWith("actionbar: ") && l.endsWith("Nv.1 XP 0/100")).count());
        assertFalse(saw("bia", "actionbar"));
        int[] before = hud("ana");
        run("sprint ana on", "tick 20");
        // One second of sprint raises mana by 4 and lowers stamina by 5; the next second without
        // sprint adds 4 more mana and 7 stamina, ending 2 above the start.
        assertEquals(List.of(before[0] + 4, before[1] - 5), List.of(hud("ana")[0], hud("ana")[1]));
        run("sprint ana off", "tick 20");
        assertEquals(List.of(before[0] + 8, before[1] + 2), List.of(hud("ana")[0], hud("ana")[1]));
    }

    @Test
    void dashAndTheSwapKeyPushForwardForStaminaThenCoolDown() {
        login("ana");
        // At yaw 90 the swap key pushes ana along negative x at 1.8 with 0.22 upward and takes 20
        // of the 100 stamina; the /dash right after reports a 3 s cooldown.
        run("look ana 90 0", "swap ana");
        assertEquals(0, player("ana").getVelocity().subtract(new Vector(-1.8, 0.22, 0)).length(), 1e-9);
        assertEquals(80.0, saved("ana").getDouble("stamina"));
        run("ana /dash");
        assertTrue(saw("ana", "Dash recarregando: 3s"));
    }

    @Test
    void staminaGatesSprintAndMeleeAndClassesHitHarder() throws Exception {
        // Regeneration is off, so stamina only falls during this test.
        config("stats.stamina-regen-per-second", 0);
        profile("ana", "class: guerreiro\nstamina: 5\n");
        Player ana = login("ana");
        LivingEntity zombie = spawn("zombie 3 65 3 CUSTOM");
        String n = " " + zombie.getEntityId() + " ";
        run("hit ana" + n + "5");
        // The zombie starts at 20 health: 5 damage as guerreiro leaves 14, so 6 is dealt, 1.2
        // times; 4 as assassino leaves 9.4 (4.6 dealt, 1.15 times); 4 shot as arqueiro leaves 4.0
        // (5.4 dealt, 1.35 times).
        assertEquals(14.0, zombie.getHealth(), 1e-9);
        run("op ana", "ana /classeadmin ana assassino", "hit ana" + n + "4");
        assertEquals(9.4, zombie.getHealth(), 1e-9);
        // The third melee hit finds too little left of the 5 starting stamina and deals nothing,
        // while the arrow after it still lands.
        run("hit ana" + n + "4");
        assertTrue(saw("ana", "Você está sem stamina para atacar."));
        assertEquals(9.4, zombie.getHealth(), 1e-9);
        run("ana /classeadmin ana arqueiro", "shoot ana" + n + "4");
        assertEquals(4.0, zombie.getHealth(), 1e-9);
        run("sprint ana on");
        assertTrue(ana.isSprinting());
        // One second of sprint uses up the stamina left and sprinting stops; the next sprint is
        // refused with a message.
        run("tick 20");
        assertFalse(ana.isSprinting(), "sprinting ends when stamina runs out");
        run("sprint ana on");
        assertTrue(saw("ana", "Você está sem stamina."));
        assertFalse(ana.isSprinting());
    }

    @Test
    void deathCountsWipesAndRespawnResetsProgressAtTheSpawn() throws Exception {
        profile("ana", "level: 4\nxp: 30\nevolution-points: 3\n");
        Player ana = login("ana");
        login("bia");
        // /setspawn at (10, 65, 10) sets where ana respawns; /magia and two clicks on slot 10 put
        // the blaze rod focus in slot 0.
        run("op ana", "tp ana world 10 65 10", "ana /setspawn", "tp ana world 0 65 0", "ana /magia", "click ana 10", "click ana 10");
        assertEquals(Material.BLAZE_ROD, ana.getInventory().getItem(0).getType());
        ana.setLevel(5);
        // bia kills ana: ana's deaths and pvp-deaths and bia's pvp-wins each become 1, the vanilla
        // level set to 5 drops to 0, and no item entity lies in the world, so the focus was not
        // dropped.
        run("kill ana bia");
        assertEquals(List.of(1, 1, 1), Stream.of(ints("ana", "deaths", "pvp-deaths"), ints("bia", "pvp-wins")).flatMap(List::stream).toList());
        assertEquals(0, ana.getLevel());
        assertTrue(server.entities.stream().noneMatch(e -> e instanceof Item), "the focus is not dropped");
        // Respawn puts ana at x 10 from /setspawn, resets level 4, XP 30 and 3 points to 1, 0 and
        // 0, and fills health to the new maximum.
        run("respawn ana");
        assertEquals(10.0, ana.getLocation().getX());
        assertTrue(saw("ana", "Você renasceu!"));
        assertEquals(List.of(1, 0, 0), ints("ana", "level", "xp", "evolution-points"));
        assertEquals(maxHealth(ana), ana.getHealth());
    }

    @Test
    void aMinuteAsleepSkipsTheNight() {
        login("ana");
        World world = server.getWorld("world");
        world.setTime(14000);
        world.setStorm(true);
        // At time 14000 with a storm, 1198 ticks asleep are not enough; the next tick ends the
        // night, sets the time to about 1000, clears the storm and wakes the player.
        run("sleep ana", "tick 1198");
        assertFalse(saw("ana", "A noite passou"));
        run("tick 1");
        assertTrue(saw("ana", "A noite passou: um jogador dormiu por 1 minuto."));
        assertEquals(1000, world.getTime(), 1);
        assertFalse(world.hasStorm() || player("ana").isSleeping());
    }

    @Test
    void xpThresholdsGrowWithTheLevelAndOneGainCanPassSeveral() throws Exception {
        // With mob leveling off a zombie gives exactly 10 XP. ana goes from 240 to 250: 100 buys
        // level 2 and leaves 150, 135 buys level 3 and leaves 15, with two points. bia at level 3
        // goes from 160 to 170, exactly the level-3 goal, so she reaches level 4 with 0 XP.
        config("mob-leveling.enabled", false);
        profile("ana", "xp: 240\n");
        profile("bia", "level: 3\nxp: 160\n");
        login("ana");
        login("bia");
        run("kill " + spawn("zombie 5 65 5").getEntityId() + " ana");
        assertTrue(saw("ana", "+10 XP RPG") && saw("ana", "title: NÍVEL 2") && saw("ana", "title: NÍVEL 3"));
        assertEquals(List.of(3, 15, 2), ints("ana", "level", "xp", "evolution-points"));
        run("kill " + spawn("zombie 5 65 5").getEntityId() + " bia");
        assertEquals(List.of(4, 0), ints("bia", "level", "xp"), "170 is exactly enough at level 3");
    }

    @Test
    void manaAndStaminaMaximaFollowRaceClassAndLevel() throws Exception {
        // Seeded mana of 500 is clamped to ana's maximum of 130; the other values check each race,
        // class and level mix against its mana and stamina maxima.
        profile("ana", "race: elfo_negro\nclass: sacerdote\nlevel: 5\nmana: 500\n");
        profile("bia", "race: felino\nclass: assassino\nlevel: 3\n");
        login("ana");
        login("bia");
        run("ana /status", "bia /status");
        assertTrue(saw("ana", "Mana: 130/130") && saw("ana", "/106"), "stored mana is clamped to the maximum");
        assertTrue(saw("bia", "/104") && saw("bia", "/133"));
    }

    @Test
    void aClassMenuLeftOpenCannotChangeAClassSetMeanwhile() {
        login("ana");
        login("bia");
        // ana opens the class menu, bia as op sets ana's class to mago meanwhile, and ana's later
        // click on slot 10 is refused, so the class is checked at click time.
        run("op bia", "ana /classe", "bia /classeadmin ana mago", "click ana 10");
        assertTrue(saw("ana", "Você já escolheu sua classe. Ela não pode ser trocada."));
        assertEquals("mago", saved("ana").getString("class"));
    }

    @Test
    void rankBreaksLevelTiesByTotalXpAndPlacesTheCallerBeyondTheTopTen() throws Exception {
        // Ten profiles tie at level 5 and differ only in total-xp from 1 to 10; the listing sorts
        // by total XP descending and stops at ten lines, so ana at level 1 is reported as #11
        // without being listed.
        for (int i = 1; i <= 10; i++) profile("p" + i, "level: 5\ntotal-xp: " + i + "\n");
        login("ana");
        clear();
        run("ana /rank nivel");
        List<String> lines = seen("ana").stream().filter(l -> l.startsWith("#")).toList();
        assertEquals(10, lines.size());
        assertEquals("#1 p10 — Nível 5 | 10 XP total", lines.get(0));
        assertEquals("#10 p1 — Nível 5 | 1 XP total", lines.get(9));
        assertTrue(saw("ana", "Sua posição nesta categoria: #11"));
    }

    @Test
    void aRefusedDashCostsNothingAndTheCooldownComesFromConfig() throws Exception {
        // With a 0 s cooldown two dashes run back to back, each taking 20 of the 45 stamina to
        // leave 5; the third finds 5 below the cost and is refused with no stamina taken and no
        // push, as the zeroed velocity stays 0.
        config("stats.dash-cooldown-seconds", 0);
        config("stats.stamina-regen-per-second", 0);
        profile("ana", "stamina: 45\n");
        login("ana");
        run("ana /dash", "ana /dash");
        assertFalse(saw("ana", "Dash recarregando"));
        assertEquals(5.0, saved("ana").getDouble("stamina"));
        player("ana").setVelocity(new Vector(0, 0, 0));
        run("ana /dash");
        assertTrue(saw("ana", "Stamina insuficiente para usar Dash."));
        assertEquals(5.0, saved("ana").getDouble("stamina"));
        assertEquals(0.0, player("ana").getVelocity().length());
    }
}
