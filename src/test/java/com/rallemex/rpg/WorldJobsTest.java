/*
 * World jobs W1-W8: the lobby and world spawns, /resetmap, leveled mobs and /mobnivel, spawn
 * control, bosses, dungeons, tamer bonds and saving on stop; then the rules they rest on.
 */
package com.rallemex.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.Test;

/**
 * Covers spawns, map resets, mob levels, bosses, dungeons and tamer bonds, reading player
 * positions, entity state and the saved profiles.
 */
class WorldJobsTest extends ServerTest {

    /**
     * Splits the custom name on runs of dots, spaces and closing brackets and parses the second
     * piece. For "§c[Nv. 20] §fZombie" the pieces are "§c[Nv", "20" and "§fZombie", giving 20.
     */
    private static int level(Entity mob) { return Integer.parseInt(mob.getCustomName().split("[. \\]]+")[1]); }

    /**
     * Horizontal distance only; the Y difference is ignored.
     */
    private static double flat(Entity a, Entity b) { return Math.hypot(a.getLocation().getX() - b.getLocation().getX(), a.getLocation().getZ() - b.getLocation().getZ()); }

    /**
     * ana is made operator before she logs in; the other names log in without op.
     */
    private void admin(String... others) {
        run("op ana");
        login("ana");
        for (String name : others) login(name);
    }

    /**
     * The location's text form, such as "world 30.0 65.0 40.0", which the assertions compare
     * against.
     */
    private String at(String name) { return player(name).getLocation().toString(); }

    /**
     * Living entities whose custom name contains the text; unnamed entities are skipped.
     */
    private List<LivingEntity> named(String text) {
        return server.entities.stream().filter(e -> e.getCustomName() != null && e.getCustomName().contains(text)).map(e -> (LivingEntity) e).toList();
    }

    private long count(String who, String line) { return seen(who).stream().filter(line::equals).count(); }

    /**
     * named() is evaluated once, so mobs spawned by a kill are not killed in the same call.
     */
    private void killAll(String text, String by) { for (LivingEntity mob : named(text)) run("kill " + mob.getEntityId() + " " + by); }

    @Test
    void lobbyAndWorldSpawnsAreSavedAndUsed() {
        admin("bia");
        // ana, as operator, sets the lobby in the nether; bia's /salvarlobby is refused.
        run("tp ana world_nether 10 65 20", "ana /criarlobby", "bia /salvarlobby");
        assertTrue(saw("bia", "Sem permissão."));
        assertEquals("world_nether", YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml")).getString("lobby.world"));
        // /spawn sends bia to the saved lobby point.
        run("bia /spawn");
        assertEquals("world_nether 10.0 65.0 20.0", at("bia"));
        // After /setspawn at world 30,65,40, /lobby sends bia there.
        run("tp ana world 30 65 40", "ana /setspawn", "bia /lobby");
        assertEquals("world 30.0 65.0 40.0", at("bia"));
        // Rejoining after a quit and respawning after a death both land on that saved point.
        run("tp bia world_nether 1 65 1", "quit bia");
        join("bia");
        assertEquals("world 30.0 65.0 40.0", at("bia"));
        run("tp bia world_nether 1 65 1", "kill bia", "respawn bia");
        assertEquals("world 30.0 65.0 40.0", at("bia"));
    }

    @Test
    void resetmapFromTheConsoleBacksUpAndRemakesTheWorld() {
        World old = server.getWorld("world_nether");
        run("console resetmap world_nether confirmar");
        assertTrue(saw("CONSOLE", "Mundo world_nether resetado. Backup salvo em:"));
        File[] backups = new File(dataFolder(), "backups").listFiles();
        // A single backup folder named after the world, with its level.yml.
        assertTrue(backups.length == 1 && backups[0].getName().startsWith("world_nether-") && new File(backups[0], "level.yml").exists());
        World made = server.getWorld("world_nether");
        // The remade world keeps the old seed and the nether environment.
        assertEquals(old.getSeed() + " NETHER", made.getSeed() + " " + made.getEnvironment());
    }

    @Test
    void spawnedMonstersGetALevelNearThePlayerAndMobnivelSetsOne() throws IOException {
        profile("ana", "level: 10\n");
        admin();
        // A natural spawn 40 blocks away and a spawner spawn are both leveled from ana's level 10,
        // giving 8 to 13.
        for (String line : List.of("zombie 40 65 0", "zombie 0 65 40 SPAWNER")) {
            LivingEntity mob = spawn(line);
            int n = level(mob);
            assertTrue(n >= 8 && n <= 13);
            // Each level above 1 adds 16% health, 10% damage and 1.8% speed; at n = 10 health is
            // 20 × (1 + 9 × 0.16) = 48.8.
            assertEquals(20 * (1 + (n - 1) * 0.16), mob.getHealth(), 1e-9);
            assertEquals(2 * (1 + (n - 1) * 0.10), mob.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue(), 1e-9);
            assertEquals(0.23 * (1 + (n - 1) * 0.018), mob.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getValue(), 1e-9);
        }
        // A CUSTOM spawn gets no level and no name.
        LivingEntity target = spawn("zombie 0.5 65 4 CUSTOM");
        assertNull(target.getCustomName());
        // /mobnivel sets the mob ana looks at; level 20 gives 20 × (1 + 19 × 0.16) = 80.8 health.
        run("ana /mobnivel 20");
        assertTrue(saw("ana", "Mob atualizado para o nível 20."));
        assertEquals("§c[Nv. 20] §fZombie " + 20 * (1 + 19 * 0.16), target.getCustomName() + " " + target.getHealth());
    }

    @Test
    void aNearNaturalSpawnIsMovedAwayAndOtherSpawnsGiveNoXp() {
        login("ana");
        // A natural spawn about 14 blocks from ana is moved to between 32 and 65 blocks away.
        LivingEntity moved = spawn("zombie 10 65 10");
        assertTrue(flat(moved, player("ana")) >= 32 && flat(moved, player("ana")) <= 65);
        LivingEntity spawner = spawn("zombie 3 65 3 SPAWNER");
        clear();
        // A kill of a spawner mob gives no RPG XP, while the moved natural mob does.
        run("kill " + spawner.getEntityId() + " ana");
        assertFalse(saw("ana", "XP RPG"));
        run("kill " + moved.getEntityId() + " ana");
        assertTrue(saw("ana", "XP RPG"));
    }

    @Test
    void aBossShowsItsBarAttacksTheNearestAndRewardsPlayersNear() {
        admin("bia", "cid");
        // bia stands 20 blocks away and cid 100; an unknown boss type lists the valid ones.
        run("tp bia world 0.5 65 20", "tp cid world 0.5 65 100", "ana /chefe invocar agua");
        assertTrue(saw("ana", "Tipos disponíveis: fogo, gelo, sombrio."));
        run("ana /chefe invocar fogo");
        LivingEntity boss = last();
        // The fire boss is a blaze named Guardião das Chamas with 250 health.
        assertEquals("BLAZE §cGuardião das Chamas 250.0", boss.getType() + " " + boss.getCustomName() + " " + boss.getHealth());
        BossBar bar = server.bossBars.get(0);
        // The bar shows only to players near the boss: ana and bia, not cid at 100.
        assertEquals(List.of(player("ana"), player("bia")), bar.getPlayers());
        double before = player("ana").getHealth();
        run("tick 20");
        // Within one second the boss hits the nearest player, ana, for 7 and sets her on fire.
        assertEquals(before - 7, player("ana").getHealth());
        assertTrue(player("ana").getFireTicks() > 0);
        // Dealing 125 of 250 halves the bar, and cid moved to 60 blocks is now in bar range.
        run("hit ana " + boss.getEntityId() + " 125", "tp cid world 0.5 65 60", "tick 20");
        assertEquals(0.5, bar.getProgress());
        assertTrue(bar.getPlayers().contains(player("cid")));
        assertEquals(before - 7, player("ana").getHealth());
        // Removing the entity acts as its chunk unloading, which empties the bar on the next pass.
        server.entities.remove(boss);
        run("tick 20");
        assertTrue(bar.getPlayers().isEmpty(), "its chunk unloaded");
        server.entities.add(boss);
        run("tick 20");
        assertTrue(bar.getPlayers().contains(player("ana")), "loaded again, it has its bar back");
        run("kill " + boss.getEntityId() + " bia");
        assertTrue(saw("ana", "Chefe derrotado! Você recebeu 100 XP e 100.0 moedas."));
        // bia's kill is counted; cid, at 60 blocks, gets no boss kill.
        assertEquals("1 0", saved("bia").getInt("boss-kills") + " " + saved("cid").getInt("boss-kills"));
        assertTrue(bar.getPlayers().isEmpty());
    }

    @Test
    void aDungeonRunsItsWavesThenItsBossAndRewardsAndReturns() {
        admin("bia");
        // The dungeon sits at ana's position, with radius 20 and 2 waves.
        run("tp ana world 200 65 200", "ana /masmorra definir cripta 20 2", "bia /masmorra listar");
        assertTrue(saw("bia", "- cripta (2 ondas) /masmorra entrar cripta"));
        run("tp bia world 50 65 50", "bia /masmorra entrar cripta", "tick 38");
        // After 38 ticks bia has been moved one block above the dungeon point, but no wave exists
        // yet.
        assertEquals("world 200.0 66.0 200.0", at("bia"));
        assertTrue(named("Onda").isEmpty());
        run("tick 1");
        // The first wave of 4 appears on the next tick.
        assertEquals(4, named("Onda 1").size());
        killAll("Onda 1", "bia");
        run("tick 48");
        // The boss comes 49 ticks after the wave is cleared, not 48.
        assertTrue(named("Guardião").isEmpty());
        run("tick 1");
        assertTrue(saw("bia", "bossbar shown: Guardião da Masmorra"));
        killAll("Guardião", "bia");
        run("tick 50");
        assertTrue(saw("bia", "title: MASMORRA CONCLUÍDA | +250 XP RPG"));
        // On completion bia goes back to where she entered.
        assertEquals("world 50.0 65.0 50.0", at("bia"));
        assertEquals("1 1", saved("bia").getInt("dungeon-clears") + " " + saved("bia").getInt("boss-kills"));
    }

    @Test
    void aTamerBindsOneSemiAnimalPlayerOrTheNearestBeast() throws IOException {
        profile("ana", "class: domador\n");
        profile("bia", "race: licano\n");
        profile("cid", "");
        profile("dan", "class: domador\n");
        for (String name : List.of("ana", "bia", "cid", "dan")) login(name);
        // cid is not a Domador; ana's bond to the human cid is refused; her bond to licano bia
        // works; a second bond is refused.
        run("cid /vincular bia", "ana /vincular cid", "ana /vincular bia", "ana /vincular bia");
        assertTrue(saw("cid", "Somente Domadores") && saw("ana", "precisa ter uma raça semi-animal") && saw("ana", "Você já possui um vínculo."));
        // A player bond is saved as "player:" plus the UUID.
        assertEquals("player:" + uuid("bia"), saved("ana").getString("tamer-bond"));
        Tameable farther = (Tameable) spawn("wolf 6.5 65 0.5 CUSTOM");
        Tameable wolf = (Tameable) spawn("wolf 3.5 65 0.5 CUSTOM");
        // dan binds the nearer wolf, 3 blocks away, rather than the one 6 blocks away.
        run("cid /vincularfera", "dan /vincularfera");
        assertTrue(saw("cid", "Somente Domadores podem vincular feras."));
        assertEquals(uuid("dan"), wolf.getOwner().getUniqueId());
        assertTrue(wolf.isTamed() && !farther.isTamed());
        // A beast bond is saved as "entity:" plus the entity's UUID.
        assertEquals("entity:" + wolf.getUniqueId(), saved("dan").getString("tamer-bond"));
    }

    @Test
    void stopSavesEveryCachedProfile() throws IOException {
        profile("ana", "mana: 10\n");
        profile("bia", "mana: 10\n");
        login("ana");
        login("bia");
        // After 20 ticks mana has regenerated in memory, yet the file still holds 10.
        run("tick 20");
        assertEquals(10.0, saved("ana").getDouble("mana"));
        // Stopping writes every loaded profile, so both files now show more than 10.
        run("stop");
        assertTrue(saved("ana").getDouble("mana") > 10 && saved("bia").getDouble("mana") > 10);
    }

    @Test
    void resetmapRefusals() throws IOException {
        admin("bia");
        // These are refused: no "confirmar", a world that is not loaded, and a player who is not
        // operator.
        run("console resetmap world_nether", "console resetmap nada confirmar", "bia /resetmap world_nether confirmar");
        assertTrue(saw("CONSOLE", "ATENÇÃO: /resetmap <mundo> confirmar"));
        assertTrue(saw("CONSOLE", "Mundo não carregado/encontrado: nada"));
        assertTrue(saw("bia", "Sem permissão."));
        // A player standing in the world blocks its reset.
        run("tp bia world_nether 1 65 1", "ana /resetmap world_nether confirmar");
        assertTrue(saw("ana", "Todos os jogadores precisam sair"));
        // The lobby's world cannot be reset, and no backup folder is made by any refusal.
        run("tp bia world 1 65 1", "tp ana world_nether 5 65 5", "ana /criarlobby", "tp ana world 1 65 1", "ana /resetmap world_nether confirmar");
        assertTrue(saw("ana", "O mundo do lobby é protegido"));
        assertFalse(new File(dataFolder(), "backups").exists());
        // With the lobby disabled, the same world can be reset.
        config("lobby.enabled", false);
        run("console resetmap world_nether confirmar");
        assertTrue(saw("CONSOLE", "Mundo world_nether resetado."));
    }

    @Test
    void mobLevelsFollowTheNearestLoggedInPlayerWithinTheLimits() throws IOException {
        config("mob-leveling.max-level", 50);
        profile("ana", "level: 10\n");
        profile("bia", "level: 60\n");
        profile("cid", "level: 30\n");
        admin("bia");
        // cid only joins and never logs in, so she counts as no player for leveling.
        join("cid");
        run("tp bia world 1000 65 0", "tp cid world 0 65 1000");
        for (int i = 0; i < 10; i++) {
            // Near ana gives 8 to 13; near bia, at level 60, is capped at the configured 50; near
            // cid, with no logged-in player close, gives 1 to 4.
            int near = level(spawn("zombie 40 65 0 SPAWNER")), high = level(spawn("zombie 1040 65 0 SPAWNER")), unlogged = level(spawn("zombie 0 65 1040 SPAWNER"));
            assertTrue(near >= 8 && near <= 13);
            assertEquals(50, high);
            assertTrue(unlogged >= 1 && unlogged <= 4);
        }
        spawn("zombie -12 65 0.5 CUSTOM");
        clear();
        // Levels 0 and 51 fall outside 1..50, "x" is not a number, and both attempts at 50 find no
        // mob within 10 blocks in view; bia is not operator.
        run("ana /mobnivel 0", "ana /mobnivel 51", "ana /mobnivel x", "ana /mobnivel 50", "look ana 90 0", "ana /mobnivel 50", "bia /mobnivel 5");
        assertEquals(2, count("ana", "Nível fora do limite configurado."));
        assertTrue(saw("ana", "Informe um nível numérico."));
        assertEquals(2, count("ana", "Olhe diretamente para um mob a até 10 blocos."));
        assertTrue(saw("bia", "Sem permissão."));
    }

    @Test
    void spawnControlKeepsFarSpawnsAndMovesNearOnesClearOfEveryPlayer() throws IOException {
        login("ana");
        login("bia");
        run("tp bia world 40 65 0");
        // A natural spawn already 32.5 blocks from ana is kept where it is.
        assertEquals(32.5, spawn("zombie 0.5 65 32.5").getLocation().getZ());
        // Spawns in the nether are not moved.
        assertEquals(1.0, spawn("zombie 1 65 1 NATURAL world_nether").getLocation().getX());
        for (int i = 0; i < 10; i++) {
            LivingEntity mob = spawn("zombie 5 65 5");
            // Moved spawns end up 32 to 65 blocks from ana and at least 32 from bia.
            assertTrue(flat(mob, player("ana")) >= 32 && flat(mob, player("ana")) <= 65 && flat(mob, player("bia")) >= 32);
        }
        // With zero search attempts a near spawn finds no place and is cancelled, so the entity
        // count does not change.
        config("spawn-control.search-attempts", 0);
        int count = server.entities.size();
        run("spawn zombie 5 65 5");
        assertEquals(count, server.entities.size());
    }

    @Test
    void bossRewardsGoToLoggedInPlayersWithinTheRewardRange() {
        admin("bia", "dan");
        join("cid");
        // bia stands just inside the reward range and dan just outside; cid is close but not
        // logged in.
        run("ana /chefe invocar gelo", "tp bia world 0.5 65 37.4", "tp dan world 0.5 65 37.6", "tp cid world 0.5 65 6");
        run("kill " + last().getEntityId() + " ana");
        assertEquals("1 0 0", saved("bia").getInt("boss-kills") + " " + saved("dan").getInt("boss-kills") + " " + saved("cid").getInt("boss-kills"));
    }

    @Test
    void dungeonSizesAreClampedAndWavesGrowToTheBoss() {
        admin();
        // Radius and waves are clamped: 500 and 50 become 100 and 10, 5 and 1 become 8 and 2; a
        // non-number is refused.
        run("ana /masmorra definir grande 500 50", "ana /masmorra definir mini 5 1", "ana /masmorra definir x dez 3");
        assertTrue(saw("ana", "Raio: 100 blocos; ondas: 10."));
        assertTrue(saw("ana", "Raio: 8 blocos; ondas: 2."));
        assertTrue(saw("ana", "Raio e quantidade de ondas precisam ser números."));
        run("tp ana world 100 65 100", "ana /masmorra definir cripta 20 3", "ana /masmorra entrar cripta", "tick 40");
        // Each row gives the count, type, health and attack damage expected for that wave; the
        // last is the boss.
        String[][] waves = {{"Onda 1", "4 ZOMBIE 24.0 5.0"}, {"Onda 2", "6 SKELETON 28.0 6.0"}, {"Guardião", "1 RAVAGER 285.0 20.5"}};
        for (String[] wave : waves) {
            List<LivingEntity> mobs = named(wave[0]);
            for (LivingEntity mob : mobs) assertEquals(wave[1], mobs.size() + " " + mob.getType() + " " + mob.getHealth() + " " + mob.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue());
            killAll(wave[0], "ana");
            // 50 ticks after a wave is cleared, the next one has spawned.
            run("tick 50");
        }
        assertTrue(saw("ana", "MASMORRA CONCLUÍDA"));
    }

    @Test
    void aRunEndsWhenAllLeaveQuitOrDieAndTheDeadRespawnAtTheirReturnPoint() {
        admin("bia");
        run("tp ana world 200 65 200", "ana /masmorra definir cripta 20 3", "tp ana world 10 65 10", "tp bia world 20 65 20");
        // bia entering a run already under way is told the current wave; ana leaves and returns to
        // her own entry point.
        run("ana /masmorra entrar cripta", "bia /masmorra entrar cripta", "tick 40", "ana /masmorra sair");
        assertTrue(saw("bia", "expedição em andamento. Onda 1/3."));
        assertEquals("world 10.0 65.0 10.0", at("ana"));
        assertEquals(4, named("Onda 1").size());
        // When the last player leaves, the wave mobs are removed.
        run("bia /masmorra sair");
        assertTrue(named("Onda").isEmpty());
        assertEquals("world 20.0 65.0 20.0", at("bia"));
        run("ana /masmorra sair");
        assertTrue(saw("ana", "Você não está em uma masmorra."));
        // A quit by the only player ends the run.
        run("ana /masmorra entrar cripta", "tick 40", "quit ana");
        assertTrue(named("Onda").isEmpty());
        // A death of the only player ends the run too, and the respawn goes to her return point.
        run("bia /masmorra entrar cripta", "tick 40", "kill bia");
        assertTrue(named("Onda").isEmpty());
        run("respawn bia");
        assertEquals("world 20.0 65.0 20.0", at("bia"));
    }
}
