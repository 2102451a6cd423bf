/*
 * Money and mission jobs E1-E4: /dinheiro, /pagar, paid mob kills with the anti-farm tiers, and
 * the daily missions menu with its claims; then the value bounds, the take tolerance, the
 * slot-to-mission mapping and the daily reset they rest on.
 */
package com.rallemex.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Tests money and daily missions through scripted commands: admin grants and takes, payments
 * between players, coins and XP paid for kills, and the mission menu and its claims. Each test
 * seeds balances or mission progress as YAML profiles, runs commands, clicks and kills, then
 * compares saved money, XP and mission fields with the messages each player saw. The helpers kill
 * a freshly spawned mob for ana, write today's date as the missions.day line, and read a saved
 * balance.
 */
class EconomyJobsTest extends ServerTest {

    /** A NATURAL spawn 40+ blocks from the players (no relocation) that ana kills; returns what ana saw. */
    private List<String> kill(String type, double x, double z) {
        // Clearing first makes the returned lines hold only what this one kill produced.
        clear();
        run("kill " + spawn(type + " " + x + " 65 " + z).getEntityId() + " ana");
        return seen("ana");
    }

    /**
     * Builds the indented missions.day line with today's ISO date, so seeded progress counts as
     * today's and is not treated as a past day.
     */
    private String today() { return "  day: '" + LocalDate.now() + "'\n"; }

    private double money(String name) { return saved(name).getDouble("money"); }

    @Test
    void dinheiroShowsTheBalanceAndAdminsGiveAndTake() throws Exception {
        // Starting balance 25; a grant of "12,5" with a decimal comma makes 37.5, and a take of
        // 7.5 leaves 30.
        config("economy.starting-balance", 25);
        run("op ana");
        login("ana");
        login("bia");
        run("bia /dinheiro");
        assertTrue(saw("bia", "Seu saldo: 25.00 moedas"));
        run("ana /dinheiro dar bia 12,5");
        assertTrue(saw("bia", "+ 12.50 moedas (administração)"));
        assertTrue(saw("ana", "Saldo atualizado para bia."));
        run("ana /dinheiro retirar bia 7.5");
        assertEquals(30.0, money("bia"));
        clear();
        // A take of 30.01 exceeds the 30 balance, a grant of 0 is invalid, ze is offline and bia
        // is not op; bia's refusal goes to bia, so ana sees only three lines and the balance stays
        // 30.
        run("ana /dinheiro retirar bia 30.01", "ana /dinheiro dar bia 0", "ana /dinheiro dar ze 5", "bia /dinheiro dar bia 5");
        assertEquals(List.of("O jogador não tem saldo suficiente.", "Valor inválido.", "Jogador precisa estar online."),
                seen("ana").stream().filter(l -> !l.startsWith("actionbar")).toList());
        assertTrue(saw("bia", "Sem permissão."));
        assertEquals(30.0, money("bia"));
    }

    @Test
    void pagarMovesMoneyBetweenLoggedInPlayers() throws Exception {
        profile("ana", "money: 50\n");
        login("ana");
        login("bia");
        // ana pays 20.50 of her 50, leaving 29.50.
        run("ana /pagar bia 20,5");
        assertTrue(saw("bia", "Você recebeu 20.50 moedas de ana."));
        assertTrue(saw("ana", "Você enviou 20.50 moedas para bia."));
        join("cid");
        clear();
        // Paying oneself, an offline name, cid who joined but never logged in, and 29.6 against a
        // balance of 29.5 all fail with the same message and change no balance.
        run("ana /pagar ana 1", "ana /pagar ze 1", "ana /pagar cid 1", "ana /pagar bia 29.6");
        assertEquals(4, seen("ana").stream().filter(l -> l.equals("Pagamento não realizado. Confira jogador, valor e saldo.")).count());
        assertEquals(29.5, money("ana"));
        assertEquals(20.5, money("bia"));
        assertEquals(0.0, money("cid"));
    }

    @Test
    void killingANaturalOrLeveledMobPaysByLevelAndATaggedOneNothing() {
        run("op ana");
        login("ana");
        // The zombie spawns first, then ana moves 5 blocks from it and runs /mobnivel 5, so its
        // kill is paid at level 5.
        int zombie = spawn("zombie 0.5 65 40.5").getEntityId();
        run("tp ana world 0.5 65 35.5 0 0", "ana /mobnivel 5");
        clear();
        run("kill " + zombie + " ana");
        assertTrue(saw("ana", "+15 XP RPG"), "10 XP x (1 + 4 x 0.12)");
        assertTrue(saw("ana", "+ 9.50 moedas (mob nível 5)"), "2 + 5 x 1.5");
        // Zombies spawned with reason CUSTOM or SPAWNER pay neither XP nor coins, so the totals
        // stay at the first kill's 9.5 coins and 15 XP.
        for (String reason : List.of("CUSTOM", "SPAWNER")) {
            clear();
            run("kill " + spawn("zombie 0.5 65 38.5 " + reason).getEntityId() + " ana");
            assertFalse(saw("ana", "XP RPG") || saw("ana", "moedas"), reason);
        }
        assertEquals(9.5, money("ana"));
        assertEquals(15, saved("ana").getInt("xp"));
    }

    @Test
    void missionMenuCountsKillsAndPaysAFinishedMissionOnce() throws Exception {
        // Seeded with today's date and 4 creeper kills, one more kill completes the five-kill
        // mission, shown in slot 14 as a gold ingot.
        profile("ana", "missions:\n" + today() + "  progress:\n    creepers: 4\n");
        login("ana");
        kill("creeper", 0.5, 40.5);
        run("ana /missao");
        ItemStack creepers = player("ana").getOpenInventory().getTopInventory().getItem(14);
        assertEquals(Material.GOLD_INGOT, creepers.getType());
        assertTrue(creepers.getItemMeta().getLore().contains("§7Progresso: §f5/5"));
        double before = money("ana");
        clear();
        // The claim pays 180 coins and 110 XP and turns the slot into lime dye; a second click and
        // the resgatar command are both refused as already claimed, and zombies is not done yet.
        run("click ana 14");
        assertTrue(saw("ana", "+ 180.00 moedas (missão: Perigo explosivo)"));
        assertTrue(saw("ana", "+110 XP RPG"));
        assertEquals(Material.LIME_DYE, player("ana").getOpenInventory().getTopInventory().getItem(14).getType());
        run("click ana 14", "ana /missao resgatar creepers", "ana /missao resgatar zombies");
        assertEquals(2, seen("ana").stream().filter(l -> l.equals("Você já resgatou essa missão hoje.")).count());
        assertTrue(saw("ana", "Missão ainda não concluída."));
        assertEquals(before + 180, money("ana"));
        assertTrue(saved("ana").getBoolean("missions.claimed.creepers"));
    }

    @Test
    void valuesAcceptCommaOrPointWithinZeroToOneBillion() {
        run("op ana");
        login("ana");
        login("bia");
        // One billion is the largest value accepted; takes of 0.25 and 999999999.75 add up to it
        // and leave bia at 0.
        run("ana /dinheiro dar bia 1000000000", "ana /dinheiro retirar bia 0,25", "ana /dinheiro retirar bia 999999999.75");
        assertEquals(0.0, money("bia"));
        clear();
        // Values over one billion, negative or zero give "Valor inválido.", as does 1e10; words
        // such as dez or x give "Informe um valor válido.", and a missing value gives each
        // command's usage line.
        run("ana /dinheiro dar bia 1000000000,01", "ana /dinheiro dar bia -3", "ana /dinheiro dar bia dez",
                "ana /pagar bia 0", "ana /pagar bia 1e10", "ana /pagar bia x", "ana /pagar bia", "ana /dinheiro dar bia");
        assertEquals(List.of("Valor inválido.", "Valor inválido.", "Informe um valor válido.", "Valor inválido.", "Valor inválido.",
                "Informe um valor válido.", "Use: /pagar <jogador> <valor>",
                "Use /dinheiro | /dinheiro dar <jogador> <valor> | /dinheiro retirar <jogador> <valor>."),
                seen("ana").stream().filter(l -> !l.startsWith("actionbar")).toList());
        assertEquals(0.0, money("bia"));
    }

    @Test
    void takeForgivesOnlyFloatingPointShortfalls() throws Exception {
        // bia is 0.000001 short of 10 and the take succeeds, leaving about 0; cid is 0.0001 short,
        // so both the take and cid's own payment of 10 are refused.
        profile("bia", "money: 9.999999\n");
        profile("cid", "money: 9.9999\n");
        run("op ana");
        login("ana");
        login("bia");
        login("cid");
        clear();
        run("ana /dinheiro retirar bia 10", "ana /dinheiro retirar cid 10", "cid /pagar ana 10");
        assertTrue(saw("ana", "Saldo atualizado para bia."));
        assertTrue(saw("ana", "O jogador não tem saldo suficiente."));
        assertTrue(saw("cid", "Pagamento não realizado."));
        assertEquals(0.0, money("bia"), 1e-5);
        assertEquals(9.9999, money("cid"));
    }

    @Test
    void antiFarmPaysFullThenHalfThenNothingPerTypeChunkAndWindow() throws Exception {
        // With leveling off a zombie is worth 10 XP, and a 1 s window lets the test wait it out.
        // Kills at x 0.5 to 5.5 and z 40.5 share chunk (0, 2): the first three pay 10, the next
        // three 5, and the seventh at (8.5, 47.5), still in that chunk, pays nothing.
        config("mob-leveling.enabled", false);
        config("spawn-control.anti-farm-window-seconds", 1);
        login("ana");
        List<String> xp = List.of("+10 XP RPG", "+10 XP RPG", "+10 XP RPG", "+5 XP RPG", "+5 XP RPG", "+5 XP RPG");
        for (int i = 0; i < 6; i++) assertTrue(kill("zombie", 0.5 + i, 40.5).contains(xp.get(i)), "kill " + (i + 1));
        List<String> seventh = kill("zombie", 8.5, 47.5);
        assertTrue(seventh.stream().anyMatch(l -> l.startsWith("Anti-Farm")));
        assertFalse(seventh.stream().anyMatch(l -> l.startsWith("+")), "neither XP nor coins");
        // A creeper in the same chunk is counted apart and pays its full 15, and x 16.5 lies in
        // chunk 1, so a zombie there pays the full 10.
        assertTrue(kill("creeper", 0.5, 40.5).contains("+15 XP RPG"), "another type in the chunk");
        assertTrue(kill("zombie", 16.5, 40.5).contains("+10 XP RPG"), "another chunk");
        // Sleeping 1.1 s outlasts the 1 s window, so the next zombie pays in full; the zombies
        // mission then holds 6 + 1 + 1 = 8, leaving out the unpaid seventh kill.
        Thread.sleep(1100);
        assertTrue(kill("zombie", 0.5, 40.5).contains("+10 XP RPG"), "after the window");
        assertEquals(8, saved("ana").getInt("missions.progress.zombies"), "the unpaid kill counts for no mission");
    }

    @Test
    void slotsTenToSixteenByTwosMapToTheFourMissions() throws Exception {
        // Progress is seeded high enough for all four missions to be complete, so each mapped slot
        // can claim.
        profile("ana", "missions:\n" + today() + "  progress:\n    zombies: 10\n    skeletons: 8\n    creepers: 5\n    any_hostile: 20\n");
        login("ana");
        run("ana /missao");
        clear();
        // Odd slots from 9 to 17 and slots 22 and 40 map to no mission; slots 10, 12, 14 and 16
        // pay 120, 140, 180 and 250, 690 in all.
        for (int slot : new int[] {9, 11, 13, 15, 17, 22, 40}) run("click ana " + slot);
        assertEquals(0.0, money("ana"), "slots off the mapping claim nothing");
        run("click ana 10", "click ana 12", "click ana 14", "click ana 16");
        assertEquals(List.of("+ 120.00 moedas (missão: Caçador de zumbis)", "+ 140.00 moedas (missão: Ossos ao pó)",
                "+ 180.00 moedas (missão: Perigo explosivo)", "+ 250.00 moedas (missão: Exterminador)"),
                seen("ana").stream().filter(l -> l.startsWith("+ ")).toList());
        assertEquals(690.0, money("ana"));
    }

    @Test
    void aNewDayClearsProgressAndClaims() throws Exception {
        // The seeded day is in the past, so progress and claims are dropped: the once-finished
        // creepers mission reads as not done, slot 10 shows 0/10, and the day becomes today while
        // money stays 5.
        profile("ana", "money: 5\nmissions:\n  day: '2000-01-01'\n  progress:\n    creepers: 5\n  claimed:\n    zombies: true\n");
        login("ana");
        run("ana /missao resgatar creepers");
        assertTrue(saw("ana", "Missão ainda não concluída."));
        run("ana /missao");
        assertTrue(player("ana").getOpenInventory().getTopInventory().getItem(10).getItemMeta().getLore().contains("§7Progresso: §f0/10"));
        assertEquals(LocalDate.now().toString(), saved("ana").getString("missions.day"));
        assertFalse(saved("ana").contains("missions.progress"));
        assertFalse(saved("ana").contains("missions.claimed"));
        assertEquals(5.0, money("ana"));
    }
}
