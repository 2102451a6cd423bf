/*
 * Login jobs A1-A9: the CAPTCHA, /registrar and /login with the password typed as chat, /logout,
 * the gating of an unauthenticated player, the inactivity kick, auth disabled, and quit.
 */
package com.rallemex.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Runs the login flow on a simulated server through scripted commands, from the first join to
 * quit. Each test joins or logs players in, answers the CAPTCHA by clicking the dark-skull slot or
 * whichever of slots 10 and 11 is not it, sends chat lines and ticks, and then checks walk speed,
 * invulnerability, world, open inventory, saved profile fields and the messages each player saw.
 * Calling clear between steps empties the seen messages, so a later saw or seen matches only what
 * the following commands produced.
 */
class AuthJobsTest extends ServerTest {

    @Test
    void joinFreezesAndOpensTheCaptchaAfterTenTicks() {
        // Eight ticks after the join the player is already frozen and invulnerable in the main
        // world, but no menu is open yet; the ninth tick opens the CAPTCHA.
        run("join ana", "tick 8");
        Player ana = player("ana");
        assertEquals(0f, ana.getWalkSpeed());
        assertTrue(ana.isInvulnerable());
        assertEquals("world", ana.getWorld().getName());
        assertNull(ana.getOpenInventory());
        run("tick 1");
        assertEquals("§8Verificação CHK RPG", ana.getOpenInventory().getTitle());
        // Splitting the opened-menu line on SKULL and subtracting one counts the occurrences, so
        // exactly one item in the CAPTCHA menu has SKULL in its name.
        long skulls = seen("ana").stream().filter(l -> l.startsWith("opens")).findFirst().orElseThrow().split("SKULL").length - 1;
        assertEquals(1, skulls);
    }

    @Test
    void captchaWrongSkullsReopenAndTheFourthKicks() {
        join("ana");
        clear();
        for (int i = 1; i <= 3; i++) {
            // Whichever of slots 10 and 11 is not the dark skull is always a wrong answer.
            int wrong = darkSkull("ana") == 10 ? 11 : 10;
            run("click ana " + wrong);
            // As i runs from 1 to 3 the tries left fall 3, 2, 1, so four attempts are allowed in
            // all.
            assertTrue(saw("ana", "Resposta incorreta. Tente novamente (" + (4 - i) + " tentativa(s))"));
        }
        // /captcha opens the menu again after the misses, and the fourth miss kicks ana off the
        // server.
        run("ana /captcha");
        assertNotNull(player("ana").getOpenInventory());
        run("click ana " + (darkSkull("ana") == 10 ? 11 : 10));
        assertTrue(saw("ana", "kicked: Muitas tentativas de CAPTCHA."));
        assertNull(player("ana"));
    }

    @Test
    void darkSkullPassesAndNamesRegistrarOrLogin() {
        join("ana");
        run("click ana " + darkSkull("ana"));
        assertTrue(saw("ana", "CAPTCHA aprovado!"));
        assertTrue(saw("ana", "Agora digite /registrar"));
        assertNull(player("ana").getOpenInventory());
        // After registering and logging out, ten ticks bring the CAPTCHA back, and because the
        // account now exists the pass message points to /login instead.
        run("ana /registrar", "ana " + PASSWORD + " " + PASSWORD, "ana /logout", "tick 10");
        clear();
        run("click ana " + darkSkull("ana"));
        assertTrue(saw("ana", "Agora digite /login"));
    }

    @Test
    void registerTakesThePasswordFromChatAndFreesThePlayer() {
        // bia is logged in only to watch public chat, so a later check can show that the typed
        // password was never relayed.
        login("bia");
        join("ana");
        run("ana /registrar");
        assertTrue(saw("ana", "Resolva o CAPTCHA primeiro."));
        run("click ana " + darkSkull("ana"));
        clear();
        // A password passed as a command argument is refused; it must come as a chat line after a
        // bare /registrar, as in each attempt below.
        run("ana /registrar " + PASSWORD);
        assertTrue(saw("ana", "Por segurança, use apenas /registrar."));
        // "curta" has five characters, one short of the six-character minimum.
        run("ana /registrar", "ana curta curta");
        assertTrue(saw("ana", "A senha precisa ter pelo menos 6 caracteres."));
        run("ana /registrar", "ana " + PASSWORD + " outra123");
        assertTrue(saw("ana", "As senhas não são iguais."));
        // A single part is refused; the chat line must hold the password twice, separated by a
        // space.
        run("ana /registrar", "ana " + PASSWORD);
        assertTrue(saw("ana", "Envie duas partes"));
        run("ana /registrar", "ana " + PASSWORD + " " + PASSWORD);
        assertTrue(saw("ana", "Autenticação concluída! Bem-vindo ao CHK RPG."));
        assertFalse(saw("bia", PASSWORD), "the password never reaches the chat");
        Player ana = player("ana");
        // 0.2 is the normal walk speed, restored from the 0 set while frozen.
        assertEquals(0.2f, ana.getWalkSpeed());
        assertFalse(ana.isInvulnerable());
        assertFalse(saved("ana").getString("auth.hash").isBlank());
    }

    @Test
    void loginRepromptsWithTriesLeftAndTheFifthWrongKicks() {
        login("ana");
        run("ana /logout", "tick 10");
        // /registrar on an account that already exists is refused and points to /login.
        run("click ana " + darkSkull("ana"), "ana /registrar");
        assertTrue(saw("ana", "Conta já registrada. Use /login."));
        clear();
        // After /login the next chat line is read as the password; one wrong line leaves four
        // tries, so five in all.
        run("ana /login", "ana errada1");
        assertTrue(saw("ana", "Senha incorreta. Tentativas restantes: 4"));
        run("ana " + PASSWORD);
        assertTrue(saw("ana", "Autenticação concluída!"), "the re-prompt takes the next line");
        run("ana /logout", "tick 10");
        run("click ana " + darkSkull("ana"), "ana /login");
        // One /login followed by five wrong lines kicks on the fifth, so each re-prompt keeps
        // reading chat without a new /login.
        for (int i = 0; i < 5; i++) run("ana errada" + i);
        assertTrue(saw("ana", "kicked: Muitas tentativas de senha incorreta."));
        assertNull(player("ana"));
    }

    @Test
    void logoutSendsThePlayerBackThroughCaptchaAndLogin() {
        login("ana");
        // Going to the nether first shows that /logout returns the player to the main world, named
        // "world".
        run("tp ana world_nether 5 65 5");
        clear();
        run("ana /logout");
        assertTrue(saw("ana", "Sessão encerrada."));
        assertEquals("world", player("ana").getWorld().getName());
        run("ana /status");
        assertTrue(saw("ana", "Faça a verificação e autenticação primeiro"));
        // Nine ticks after /logout the CAPTCHA menu opens again, as after a join.
        run("tick 9");
        assertTrue(saw("ana", "opens Verificação CHK RPG"));
        run("click ana " + darkSkull("ana"), "ana /login", "ana " + PASSWORD);
        assertTrue(saw("ana", "Autenticação concluída!"));
    }

    @Test
    void untilAuthenticatedEveryActionIsBlocked() {
        login("bia");
        Player ana = join("ana");
        // The CAPTCHA is passed but no password is given, so ana stays unauthenticated for every
        // check below.
        run("click ana " + darkSkull("ana"));
        ana.getInventory().setItem(0, new ItemStack(Material.BONE));
        clear();
        run("ana olá a todos");
        assertFalse(saw("bia", "olá"));
        run("ana /dash");
        assertTrue(saw("ana", "Faça a verificação e autenticação primeiro"));
        // The move to x 3.5 leaves the starting block and is reverted; the move to x 0.9 stays
        // inside it and is kept.
        run("move ana 3.5 65 0.5", "move ana 0.9 65 0.1");
        assertEquals(0.9, player("ana").getLocation().getX(), 1e-9, "moving inside the block is allowed");
        run("move ana 5 65 5");
        assertEquals(0.9, player("ana").getLocation().getX(), 1e-9, "walking to another block is reverted");
        run("bia /guilda");
        run("click bia 12");
        // Opening the class menu, dropping the bone and switching the held slot are all blocked:
        // no inventory opens, the bone stays in slot 0 and the held slot stays 0.
        run("ana /classe", "drop ana", "hold ana 3");
        assertNull(ana.getOpenInventory());
        assertEquals(Material.BONE, ana.getInventory().getItem(0).getType());
        assertEquals(0, ana.getInventory().getHeldItemSlot());
        // Invulnerability is lifted by hand, so the unchanged 20 health shows the hit itself is
        // cancelled rather than absorbed.
        ana.setInvulnerable(false);
        run("hit bia ana 5");
        assertEquals(20.0, ana.getHealth());
        // Pickup and hunger are tested by firing both events through the plugin manager and
        // reading whether they were cancelled.
        EntityPickupItemEvent pickup = new EntityPickupItemEvent(ana, new Item(ana.getLocation(), new ItemStack(Material.BONE)));
        FoodLevelChangeEvent hunger = new FoodLevelChangeEvent(ana, 19);
        server.getPluginManager().callEvent(pickup);
        server.getPluginManager().callEvent(hunger);
        assertTrue(pickup.isCancelled() && hunger.isCancelled());
    }

    @Test
    void inactivityKicksAfterTheTimeoutAndActivityRestartsIt() {
        join("ana");
        // After 1100 ticks a wrong CAPTCHA click counts as activity and restarts the count, so
        // 1100 more ticks leave ana online; 100 more make 1200 ticks, the one minute of the kick
        // message at 20 ticks a second.
        run("tick 1100", "click ana " + (darkSkull("ana") == 10 ? 11 : 10), "tick 1100");
        assertNotNull(player("ana"), "a click restarted the count");
        run("tick 100");
        assertTrue(saw("ana", "kicked: Você ficou 1 minuto sem concluir a autenticação."));
        login("bia");
        // 1300 ticks are past the timeout, yet an authenticated player is not kicked.
        run("tick 1300");
        assertNotNull(player("bia"), "no kick once authenticated");
    }

    @Test
    void withAuthDisabledJoiningAuthenticatesAtOnce() throws Exception {
        // With auth.enabled false, joining alone gives the completion message and /status answers
        // at once.
        config("auth.enabled", false);
        run("join ana");
        assertTrue(saw("ana", "Autenticação concluída!"));
        run("ana /status");
        assertTrue(saw("ana", "Nível: 1"));
    }

    @Test
    void quitSavesTheProfileAndDropsTheLogin() {
        login("ana");
        // Quitting writes the profile file with the player's name; rejoining needs the CAPTCHA and
        // login again and leaves the player invulnerable until then.
        run("console dinheiro", "quit ana");
        assertTrue(profileFile("ana").exists());
        assertEquals("ana", saved("ana").getString("name"));
        clear();
        run("join ana", "ana /status");
        assertTrue(saw("ana", "Faça a verificação e autenticação primeiro"));
        assertTrue(player("ana").isInvulnerable());
    }
}
