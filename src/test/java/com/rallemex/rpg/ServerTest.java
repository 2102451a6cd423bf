/*
 * Test helper: each test gets a stand-in server with CHK RPG loaded, in a temporary folder, and
 * drives it with console lines as a user does. Shortcuts log a player in through the CAPTCHA and
 * /registrar, write a profile or a config key as an admin would on disk, and read what a player
 * was shown. A test fails if any handler, command or task threw.
 */
package com.rallemex.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

abstract class ServerTest {
    static final String PASSWORD = "segredo1";

    @TempDir
    File dir;
    StandInServer server;
    private int mark;

    @BeforeEach
    void start() { server = new StandInServer(dir, false); }

    @AfterEach
    void stop() {
        server.stop();
        assertEquals(List.of(), server.errors, "exceptions escaped the plug-in");
    }

    void restart() {
        server.stop();
        start();
    }

    void run(String... lines) { for (String line : lines) server.run(line); }

    Player player(String name) { return server.getPlayerExact(name); }

    /** Lines shown to who since the last clear(), without the "[who] " prefix. */
    List<String> seen(String who) {
        String prefix = "[" + who + "] ";
        return server.output.subList(mark, server.output.size()).stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).toList();
    }

    boolean saw(String who, String text) { return seen(who).stream().anyMatch(l -> l.contains(text)); }

    void clear() { mark = server.output.size(); }

    File dataFolder() { return new File(dir, "plugins/CHK-RPG"); }

    static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    File profileFile(String name) { return new File(dataFolder(), "profiles/" + uuid(name) + ".yml"); }

    YamlConfiguration saved(String name) { return YamlConfiguration.loadConfiguration(profileFile(name)); }

    /** Writes the profile before the player's first join, as an admin editing profiles/ would. */
    void profile(String name, String yaml) throws IOException {
        profileFile(name).getParentFile().mkdirs();
        Files.writeString(profileFile(name).toPath(), "name: " + name + "\n" + (yaml.contains("race:") ? "" : "race: humano\n") + yaml);
    }

    /** Changes config.yml on disk, then reloads, as an admin does. */
    void config(String path, Object value) throws IOException {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
        yml.set(path, value);
        yml.save(new File(dataFolder(), "config.yml"));
        run("reload");
    }

    /** The slot of the dark skull in the open CAPTCHA menu. */
    int darkSkull(String name) {
        Inventory menu = player(name).getOpenInventory().getTopInventory();
        for (int i = 0; i < menu.getSize(); i++) if (menu.getItem(i) != null && menu.getItem(i).getType() == Material.WITHER_SKELETON_SKULL) return i;
        throw new AssertionError("no dark skull");
    }

    /** Joins and waits for the CAPTCHA menu. */
    Player join(String name) {
        run("join " + name, "tick 10");
        return player(name);
    }

    /** Joins, passes the CAPTCHA and registers; the player is then authenticated. */
    Player login(String name) {
        clear();
        join(name);
        run("click " + name + " " + darkSkull(name), name + " /registrar", name + " " + PASSWORD + " " + PASSWORD);
        assertTrue(saw(name, "Autenticação concluída"), "login of " + name);
        return player(name);
    }

    /** Joins again after a logout, quit or restart: CAPTCHA, then /login. */
    void relogin(String name) {
        join(name);
        run("click " + name + " " + darkSkull(name), name + " /login", name + " " + PASSWORD);
    }

    /** The entity made last, such as a mob just spawned or summoned. */
    LivingEntity last() { return (LivingEntity) server.entities.get(server.entities.size() - 1); }

    /** Spawns a mob and returns it. */
    LivingEntity spawn(String line) {
        run("spawn " + line);
        return last();
    }
}
