/*
 * Magic jobs M1-M6: the themes menu and foci, casting by focus and by /magia usar, /magia tema and
 * the theme list, evolution, dropped foci, and combo pairs; then the rules they rest on: unlock
 * level by a spell's place, mana cost, cooldown, evolution cap, and same-theme casts.
 */
package com.rallemex.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * Casts, evolves and combos spells through commands and menu clicks, then checks messages, the
 * saved profile, mob health and potion effects.
 */
class MagicJobsTest extends ServerTest {

    /** The spell id a focus in the slot is tagged with, or null. */
    private String focus(String name, int slot) {
        // Returns null for an empty slot or an item with no meta. Any item with meta must be a
        // blaze rod, and its spell id is read from the chk-rpg:magic-spell tag, null if the tag is
        // absent.
        ItemStack item = player(name).getInventory().getItem(slot);
        if (item == null || !item.hasItemMeta()) return null;
        assertEquals(Material.BLAZE_ROD, item.getType());
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey("chk-rpg", "magic-spell"), PersistentDataType.STRING);
    }

    @Test
    void magiaMenuShowsThemesThenSpellsAndAClickGivesAFocus() throws Exception {
        // The profile is written before the first join, so ana starts at level 20.
        profile("ana", "level: 20\n");
        login("ana");
        run("ana /magia");
        assertEquals("§8CHK RPG | Temas mágicos", player("ana").getOpenInventory().getTitle());
        // Fogo is the first theme, at slot 10, with theme level 0.
        assertTrue(saw("ana", "10=Fogo [Nv. 0] (FIRE_CHARGE), 11=Gelo"));
        run("click ana 10");
        assertEquals("§8Magias: Fogo", player("ana").getOpenInventory().getTitle());
        // The spell at slot 13 of Fogo needs level 30, so it is refused and no focus is given.
        run("click ana 13");
        assertTrue(saw("ana", "Magia bloqueada! Você precisa do nível 30 e está no nível 20."));
        assertNull(focus("ana", 0));
        // Slot 10 of Fogo is bola_de_fogo, and its focus goes into hotbar slot 0.
        run("click ana 10");
        assertEquals("bola_de_fogo", focus("ana", 0));
        // The Luz spell at slot 12 is a healing spell limited to Sacerdote; the refusal leaves the
        // held focus as it was and slot 1 empty.
        run("ana /magia tema luz", "click ana 12");
        assertTrue(saw("ana", "Somente Sacerdote pode selecionar magias de cura."));
        assertEquals("bola_de_fogo", focus("ana", 0));
        assertNull(focus("ana", 1));
    }

    @Test
    void castingWithTheFocusSpendsManaSavesXpAndStartsTheCooldown() throws Exception {
        profile("ana", "level: 20\nclass: mago\n");
        login("ana");
        LivingEntity zombie = spawn("zombie 0.5 65 5 CUSTOM");
        // "use" acts with the held focus, casting the spell the focus is tagged with.
        run("ana /magia tema fogo", "click ana 10", "use ana");
        // A mago pays 85% of the base cost of 18, that is 15.3, shown rounded as 15.
        assertTrue(saw("ana", "✦ Bola de fogo (-15 mana)"));
        assertEquals(100 - 18 * 0.85, saved("ana").getDouble("mana"), 1e-9, "the mago pays 85%");
        // A cast adds 5 to that theme's XP and 5 to the total magic XP.
        assertEquals(5, saved("ana").getInt("themes.xp.fogo"));
        assertEquals(5, saved("ana").getLong("magic-xp"));
        // After 3 ticks the fireball has reached the zombie 5 blocks ahead and dealt 5: 20 - 5 =
        // 15.
        run("tick 3");
        assertEquals(15.0, zombie.getHealth(), "the fireball flew to the zombie");
        // The next cast falls inside the cooldown, so it is refused and adds no XP.
        run("ana /magia usar raio sagrado");
        assertTrue(saw("ana", "s para lançar outra magia."));
        assertEquals(5, saved("ana").getLong("magic-xp"));
    }

    @Test
    void spellEffectsReachMonstersAheadButNeverPlayersNotLoggedIn() throws Exception {
        // A zero cooldown lets the casts below run one right after another.
        config("magic.cooldown-seconds", 0);
        profile("ana", "level: 20\n");
        login("ana");
        // bia only joins and never logs in, and she stands inside the area the spells hit.
        Player bia = join("bia");
        run("tp bia world 2 65 3");
        LivingEntity ahead = spawn("zombie 0.5 65 5 CUSTOM");
        LivingEntity behind = spawn("zombie 0.5 65 -5 CUSTOM");
        run("ana /magia usar raio sagrado");
        // Raio sagrado deals 8 to the zombie ahead, 20 - 8 = 12, and makes it glow.
        assertEquals(12.0, ahead.getHealth());
        assertTrue(ahead.getPotionEffect(PotionEffectType.GLOWING) != null);
        run("ana /magia usar rajada de vento");
        assertTrue(ahead.getVelocity().getZ() > 1, "pushed away");
        // Tornado pulls toward the caster, a negative Z, and deals 9: 12 - 9 = 3.
        run("ana /magia usar tornado");
        assertTrue(ahead.getVelocity().getZ() < -1, "pulled in");
        assertEquals(3.0, ahead.getHealth());
        // The zombie behind ana and the player who is not logged in take no damage, no push and no
        // effect.
        assertEquals(20.0, behind.getHealth());
        assertTrue(behind.getActivePotionEffects().isEmpty());
        assertEquals(0.0, bia.getVelocity().length());
        assertTrue(bia.getActivePotionEffects().isEmpty());
    }

    @Test
    void magiaTemaOpensAThemeAndOtherWordsListThemes() {
        login("ana");
        // Theme names match regardless of case: "Fogo" opens the Fogo menu.
        run("ana /magia tema Fogo");
        assertEquals("§8Magias: Fogo", player("ana").getOpenInventory().getTitle());
        run("ana /magia tema nada");
        assertTrue(saw("ana", "Tema não encontrado."));
        // Any other word lists all 18 themes in order.
        run("ana /magia qualquer");
        assertTrue(saw("ana", "Temas mágicos: fogo, gelo, eletrico, natureza, trevas, luz, ar, agua, terra, sangue, veneno, cristal, espaco, tempo, gravidade, caos, arcano, som"));
    }

    @Test
    void evoluirSpendsAPointUnlessCappedOrOutOfPoints() throws Exception {
        profile("ana", "evolution-points: 1\nthemes:\n  levels:\n    gelo: 20\n");
        login("ana");
        // Gelo is already at level 20, the cap, so the point is not spent.
        run("ana /magia evoluir tema gelo");
        assertTrue(saw("ana", "Esse tema já atingiu o nível máximo."));
        run("ana /magia evoluir magia bola de fogo");
        assertTrue(saw("ana", "Magia Bola de fogo evoluiu para o nível 1!"));
        assertEquals(1, saved("ana").getInt("spells.bola_de_fogo"));
        assertEquals(0, saved("ana").getInt("evolution-points"));
        // With no points left the evolve is refused, and no level for fogo is ever written.
        run("ana /magia evoluir tema fogo");
        assertTrue(saw("ana", "Você não tem pontos de evolução."));
        assertFalse(saved("ana").contains("themes.levels.fogo"));
    }

    @Test
    void aDroppedFocusIsGoneTheNextTick() {
        login("ana");
        run("ana /magia tema fogo", "click ana 10");
        player("ana").getInventory().setItem(1, new ItemStack(Material.BONE));
        // Dropping with slot 0 held throws the focus; then slot 1 is held and the bone is dropped.
        run("drop ana", "hold ana 1", "drop ana");
        assertTrue(saw("host", "ana dropped"));
        // Only the bone remains as an item entity: the dropped focus is removed and slot 0 stays
        // empty.
        assertEquals(1, server.entities.stream().filter(e -> e.getType() == EntityType.ITEM).count(), "only the bone lies there");
        assertNull(player("ana").getInventory().getItem(0));
    }

    @Test
    void comboPartnersCastingTwoThemesHurtMonstersNearTheSecondCaster() throws Exception {
        config("magic.cooldown-seconds", 0);
        login("ana");
        login("bia");
        login("cid");
        // With no pending invite, aceitar is refused.
        run("bia /combo aceitar");
        assertTrue(saw("bia", "Você não tem convite pendente."));
        run("ana /combo convidar bia", "bia /combo aceitar");
        assertTrue(saw("ana", "Dupla de combos formada com bia!"));
        // bia stands 10 blocks away; one zombie is 4 blocks ahead of her, the other is 4 blocks
        // behind ana.
        run("tp bia world 10 65 10");
        LivingEntity nearBia = spawn("zombie 10.5 65 14 CUSTOM");
        LivingEntity nearAna = spawn("zombie 0.5 65 -4 CUSTOM");
        run("ana /magia usar bola de fogo");
        assertTrue(saw("bia", "Seu parceiro lançou uma magia de fogo."));
        // Ice cast after the partner's fire makes a combo, named with the second caster's theme
        // first, and both partners see its title.
        run("bia /magia usar lanca de gelo");
        assertTrue(saw("ana", "title: COMBO MÁGICO! | gelo + fogo") && saw("bia", "title: COMBO MÁGICO! | gelo + fogo"));
        // The zombie near bia takes 7 from the ice, then the combo's floor of 6: 20 - 7 - 6 = 7.
        assertEquals(20 - 7 - 6, nearBia.getHealth(), "ice 7, then the combo's floor of 6");
        // The zombie behind ana is untouched, since the fireball flies forward.
        assertEquals(20.0, nearAna.getHealth());
        run("ana /combo cancelar");
        assertTrue(saw("ana", "Dupla de combos encerrada."));
        clear();
        // After the pair is cancelled, the same two casts give no partner notice and no combo.
        run("ana /magia usar bola de fogo", "bia /magia usar lanca de gelo");
        assertTrue(saw("bia", "✦ Lança de gelo"));
        assertFalse(saw("bia", "Seu parceiro") || saw("bia", "COMBO"));
        // bia pairs with ana, then accepts cid's invite; ana's cancel afterwards must leave the
        // cid and bia pair in place.
        run("ana /combo convidar bia", "bia /combo aceitar", "cid /combo convidar bia", "bia /combo aceitar", "ana /combo cancelar");
        run("cid /magia usar bola de fogo", "bia /magia usar lanca de gelo");
        assertTrue(saw("cid", "title: COMBO MÁGICO! | gelo + fogo"), "the old partner's cancel leaves the new pair");
    }

    @Test
    void unlockLevelFollowsTheSpellsPlaceAndCastsRecheckIt() throws Exception {
        config("magic.cooldown-seconds", 0);
        profile("ana", "level: 10\n");
        login("ana");
        // The second Fogo spell unlocks at level 10 and costs 42.
        run("ana /magia usar chuva de meteoros");
        assertTrue(saw("ana", "✦ Chuva de meteoros (-42 mana)"), "second spell: level 10");
        // The third Fogo spell needs level 20.
        run("ana /magia usar explosao flamejante");
        assertTrue(saw("ana", "Magia bloqueada! Você precisa do nível 20 e está no nível 10."), "third spell: level 20");
        run("ana /magia usar nada");
        assertTrue(saw("ana", "Magia não encontrada."));
        profile("bia", "level: 20\n");
        login("bia");
        // Cura sagrada is limited to the Sacerdote class, whatever the level.
        run("bia /magia usar cura sagrada");
        assertTrue(saw("bia", "Somente a classe Sacerdote pode usar magias de cura."));
    }

    @Test
    void manaCostFallsWithThemeAndSpellLevelsDownToOneAndMagoPaysLess() throws Exception {
        // Zero cooldown and zero regen mean the saved mana changes only by what casts cost.
        config("magic.cooldown-seconds", 0);
        config("stats.mana-regen-per-second", 0);
        String levels = "mana: 17\nthemes:\n  levels:\n    fogo: 2\n    gelo: 20\nspells:\n  bola_de_fogo: 2\n  lanca_de_gelo: 20\n";
        profile("ana", levels);
        profile("bia", "class: mago\n" + levels);
        login("ana");
        login("bia");
        run("ana /magia usar bola de fogo");
        // Theme level 2 takes 0.5 each and spell level 2 takes 0.75 each: 18 - 1 - 1.5 = 15.5, so
        // 17 becomes 1.5.
        assertEquals(17 - 15.5, saved("ana").getDouble("mana"), 1e-9, "18 - 2 x 0.5 - 2 x 0.75");
        run("ana /magia usar lanca de gelo");
        // At levels 20 and 20 the reductions would push the cost below 1, so it costs 1: 1.5 - 1 =
        // 0.5.
        assertEquals(0.5, saved("ana").getDouble("mana"), 1e-9, "never below 1");
        run("ana /magia usar bola de fogo");
        // 0.5 mana cannot pay 15.5, so the cast is refused; the message shows the mana as 0.
        assertTrue(saw("ana", "Exaustão de mana! Mana insuficiente: 0/100."));
        // Only the two casts that went through added 5 XP each.
        assertEquals(10, saved("ana").getLong("magic-xp"));
        run("bia /magia usar bola de fogo");
        // A mago pays 85% of the same reduced cost: 17 - 15.5 × 0.85.
        assertEquals(17 - 15.5 * 0.85, saved("bia").getDouble("mana"), 1e-9);
    }

    @Test
    void cooldownFollowsConfigAndRefusedCastsStartNone() throws Exception {
        config("magic.cooldown-seconds", 5);
        login("ana");
        // Chuva de meteoros is refused at the starting level, so no cooldown starts and bola de
        // fogo casts right after.
        run("ana /magia usar chuva de meteoros", "ana /magia usar bola de fogo");
        assertTrue(saw("ana", "✦ Bola de fogo"), "a refused cast starts no cooldown");
        run("ana /magia usar bola de fogo");
        assertTrue(saw("ana", "Aguarde 5s para lançar outra magia."));
        // Only one cast was paid for, 18 from the starting 100.
        assertEquals(100 - 18, saved("ana").getDouble("mana"), 1e-9);
    }

    @Test
    void evolutionCapComesFromConfigAndUnknownNamesKeepThePoint() throws Exception {
        // With the spell cap set to 1, bola de fogo, already at level 1, cannot evolve.
        config("magic.max-spell-level", 1);
        profile("ana", "evolution-points: 1\nspells:\n  bola_de_fogo: 1\n");
        login("ana");
        // All three attempts fail, and each keeps the single point.
        run("ana /magia evoluir magia bola de fogo", "ana /magia evoluir tema nada", "ana /magia evoluir magia nada");
        assertTrue(saw("ana", "Essa magia já atingiu o nível máximo."));
        assertTrue(saw("ana", "Tema desconhecido.") && saw("ana", "Magia não encontrada. Use /magia para consultar."));
        // The point is still unspent, so raio sagrado can take it.
        run("ana /magia evoluir magia raio sagrado");
        assertEquals(1, saved("ana").getInt("spells.raio_sagrado"));
        assertEquals(0, saved("ana").getInt("evolution-points"), "the point was still there");
    }

    @Test
    void sameThemeCastsMakeNoComboButRefreshTheRecord() throws Exception {
        config("magic.cooldown-seconds", 0);
        login("ana");
        login("bia");
        // Two fire casts make no combo, but the partner is still told of the cast.
        run("ana /combo convidar bia", "bia /combo aceitar", "ana /magia usar bola de fogo", "bia /magia usar bola de fogo");
        assertFalse(saw("bia", "COMBO"));
        assertTrue(saw("ana", "Seu parceiro lançou uma magia de fogo."));
        // bia's fire replaced ana's own as the latest record, so ana's ice now makes a fire and
        // ice combo.
        run("ana /magia usar lanca de gelo");
        assertTrue(saw("ana", "title: COMBO MÁGICO! | gelo + fogo"));
    }
}
