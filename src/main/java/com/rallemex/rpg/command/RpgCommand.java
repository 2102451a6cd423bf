/*
 * Routes every chat command of the RPG to the plugin's services, which it reaches through the
 * single plugin reference kept at construction. onCommand dispatches on the registered command
 * name in three tiers. First come authentication commands that any player may run. Next come admin
 * world-setup commands, plus resetmap, which a console may also run. Last come gameplay commands,
 * which require a player who has passed authentication. The gameplay tier loads the caller's
 * profile once and hands it, or the raw arguments, to the private helpers, and profile edits are
 * saved through the data manager right after they change.
 */
package com.rallemex.rpg.command;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;
import com.rallemex.rpg.system.RaceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/**
 * Holds no state apart from the plugin reference, so one instance can serve every command name it
 * is registered for.
 */
public class RpgCommand implements CommandExecutor {
    private final ChkRpgPlugin plugin;

    public RpgCommand(ChkRpgPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // getName gives the registered name rather than the typed alias, so aliases land in the
        // same branch, and Locale.ROOT keeps the lowercasing independent of the server locale.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("registrar")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Comando somente para jogadores.");
                return true;
            }
            // Any argument is refused so a password is never typed as part of the command line;
            // the password entry itself is left to startRegistrationInput.
            if (args.length != 0) {
                p.sendMessage("§ePor segurança, use apenas /registrar. A senha será solicitada em uma mensagem privada de chat.");
                return true;
            }
            plugin.getAuthService().startRegistrationInput(p);
            return true;
        }
        if (name.equals("login")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Comando somente para jogadores.");
                return true;
            }
            // Same rule as /registrar: arguments are rejected and the password entry is left to
            // startLoginInput.
            if (args.length != 0) {
                p.sendMessage("§ePor segurança, use apenas /login. A senha será solicitada em uma mensagem privada de chat.");
                return true;
            }
            plugin.getAuthService().startLoginInput(p);
            return true;
        }
        if (name.equals("logout")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Comando somente para jogadores.");
                return true;
            }
            // Logout only applies to an authenticated session; afterwards the player must redo the
            // CAPTCHA and login.
            if (!plugin.getAuthService().isAuthenticated(p.getUniqueId())) {
                p.sendMessage("§cVocê ainda não está autenticado.");
                return true;
            }
            plugin.getAuthService().logout(p);
            p.sendMessage("§eSessão encerrada. Resolva o CAPTCHA e faça login novamente.");
            return true;
        }
        if (name.equals("captcha")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Comando somente para jogadores.");
                return true;
            }
            // The CAPTCHA menu is opened only for players who are not yet authenticated.
            if (plugin.getAuthService().isAuthenticated(p.getUniqueId())) {
                p.sendMessage("§aVocê já está autenticado.");
                return true;
            }
            plugin.getCaptchaMenu().open(p);
            return true;
        }

        // Handled before the player check so the console can reset a world too; resetMap does its
        // own permission check.
        if (name.equals("resetmap")) return resetMap(sender, args);

        // Both names do the same thing: only the current location is stored as a teleport point.
        if (name.equals("criarlobby") || name.equals("salvarlobby")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Comando somente para jogadores.");
                return true;
            }
            if (!sender.hasPermission("chkrpg.admin")) {
                sender.sendMessage("§cSem permissão.");
                return true;
            }
            plugin.getLobbyService().setLobby(p.getLocation());
            p.sendMessage("§aLobby salvo neste mundo e nesta posição. A construção não é clonada; o plugin apenas guarda o ponto de teleporte.");
            return true;
        }

        if (name.equals("setspawn")) {
            if (!(sender instanceof Player p)) {
                sender.sendMessage("Comando somente para jogadores.");
                return true;
            }
            if (!sender.hasPermission("chkrpg.admin")) {
                sender.sendMessage("§cSem permissão.");
                return true;
            }
            // The position is stored twice, in the lobby service and as the world's own spawn
            // location.
            plugin.getLobbyService().setWorldSpawn(p.getLocation());
            p.getWorld().setSpawnLocation(p.getLocation());
            p.sendMessage("§aSpawn deste mundo definido na sua posição atual.");
            return true;
        }

        // Everything below needs a player with an authenticated session, so unauthenticated
        // players are stopped here for all remaining commands.
        if (!(sender instanceof Player p)) {
            sender.sendMessage("Comando somente para jogadores.");
            return true;
        }
        if (!plugin.getAuthService().isAuthenticated(p.getUniqueId())) {
            p.sendMessage("§cFaça o CAPTCHA e o login primeiro.");
            return true;
        }
        // The caller's profile is fetched once here and reused by the cases below; guilda and dash
        // do not use it.
        PlayerProfile profile = plugin.getDataManager().get(p.getUniqueId(), p.getName());
        if (name.equals("guilda")) {
            plugin.getGuildService().handleCommand(p, args);
            return true;
        }
        if (name.equals("dash")) {
            plugin.getDashService().dash(p);
            return true;
        }
        // Each arm ends in true except default, whose false lets Bukkit show the command's usage
        // text.
        switch (name) {

            case "spawn", "lobby" -> {
                if (name.equals("spawn")) {
                    plugin.getLobbyService().sendToLobby(p);
                    p.sendMessage("§aTeleportado para o lobby.");
                } else {
                    plugin.getLobbyService().sendToMainWorld(p);
                    p.sendMessage("§aTeleportado para o mundo principal.");
                }
            }
            case "status" -> showStatus(p, profile);
            case "classe" -> {
                // A non-blank playerClass means the class is already chosen and the player cannot
                // change it; a blank one opens the selection menu.
                if (!profile.playerClass.isBlank()) p.sendMessage("§eSua classe é permanente: §f" + plugin.getClassManager().getDisplay(profile.playerClass));
                else plugin.getClassManager().open(p);
            }
            case "classeadmin" -> {
                if (!p.hasPermission("chkrpg.admin")) { p.sendMessage("§cSem permissão."); return true; }
                // Needs exactly two args: an exact online name, then either a class key or
                // "limpar", which blanks the class. Class keys are lowercased before lookup, so
                // "Mago" and "mago" hit the same key.
                if (args.length != 2) { p.sendMessage("§eUse: /classeadmin <jogador> <classe|limpar>"); return true; }
                Player target = Bukkit.getPlayerExact(args[0]);
                if (target == null) { p.sendMessage("§cJogador precisa estar online."); return true; }
                PlayerProfile tp = plugin.getDataManager().get(target.getUniqueId(), target.getName());
                if (args[1].equalsIgnoreCase("limpar")) tp.playerClass = "";
                else if (plugin.getClassManager().all().containsKey(args[1].toLowerCase())) tp.playerClass = args[1].toLowerCase();
                else { p.sendMessage("§cClasse não encontrada."); return true; }
                // Saves first, then reapplies class and race stats so the change is stored and
                // also takes effect on the online target at once.
                plugin.getDataManager().save(tp);
                plugin.applyClassAndRaceStats(target);
                p.sendMessage("§aClasse administrativa atualizada para " + target.getName() + ".");
                target.sendMessage("§eSua classe foi atualizada pela administração.");
            }
            case "raca" -> {
                p.sendMessage("§6Sua raça: §e" + RaceManager.display(profile.race));
                p.sendMessage("§7Vantagem: " + RaceManager.perk(profile.race));
                p.sendMessage("§8Raça sorteada uma vez e permanente.");
            }
            case "vincular" -> handleLink(p, args, profile);
            case "vincularfera" -> handleBeastLink(p, profile);
            // With no argument the "nivel" ranking is shown; any unknown category also falls into
            // the level ranking inside showRank.
            case "rank" -> showRank(p, args.length == 0 ? "nivel" : args[0].toLowerCase());
            case "missao" -> {
                // "menu" or no argument opens the menu; "resgatar" needs a second argument with
                // the mission key.
                if (args.length == 0 || args[0].equalsIgnoreCase("menu")) plugin.getMissionService().open(p);
                else if (args[0].equalsIgnoreCase("resgatar") && args.length >= 2) plugin.getMissionService().claim(p, args[1]);
                else p.sendMessage("§eUse /missao ou /missao resgatar <zombies|skeletons|creepers|any_hostile>.");
            }
            case "mobnivel" -> {
                if (!p.hasPermission("chkrpg.admin")) { p.sendMessage("§cSem permissão."); return true; }
                if (args.length != 1) { p.sendMessage("§eOlhe para um mob e use /mobnivel <1-100>."); return true; }
                try {
                    int level = Integer.parseInt(args[0]);
                    // The accepted range runs from 1 up to mob-leveling.max-level (default 100),
                    // inclusive; with the default, 0 and 101 are refused and 100 passes.
                    if (level < 1 || level > plugin.getConfig().getInt("mob-leveling.max-level", 100)) { p.sendMessage("§cNível fora do limite configurado."); return true; }
                    // Casts a 10-block ray from the eyes with a 0.3 thickness, and only non-player
                    // living entities count as hits, so another player standing in front does not
                    // become the target.
                    var hit = p.getWorld().rayTraceEntities(p.getEyeLocation(), p.getEyeLocation().getDirection(), 10.0, 0.3,
                            entity -> entity instanceof LivingEntity living && !(living instanceof Player));
                    var entity = hit == null ? null : hit.getHitEntity();
                    // This guard covers both a miss (null hit) and a hit that is not a living mob.
                    if (!(entity instanceof LivingEntity living) || entity instanceof Player) { p.sendMessage("§cOlhe diretamente para um mob a até 10 blocos."); return true; }
                    plugin.getMobLevelService().apply(living, level);
                    p.sendMessage("§aMob atualizado para o nível " + level + ".");
                } catch (NumberFormatException ex) { p.sendMessage("§cInforme um nível numérico."); }
            }
            case "chefe" -> {
                if (!p.hasPermission("chkrpg.admin")) { p.sendMessage("§cSem permissão."); return true; }
                if (args.length < 2 || !args[0].equalsIgnoreCase("invocar")) { p.sendMessage("§eUse: /chefe invocar <fogo|gelo|sombrio>"); return true; }
                plugin.getBossService().summon(p, args[1]);
            }
            case "magia" -> handleMagic(p, args);
            case "combo" -> handleCombo(p, args);
            case "masmorra" -> handleDungeon(p, args);
            case "dinheiro" -> {
                // Viewing one's own balance needs no permission; only dar and retirar check
                // chkrpg.admin.
                if (args.length == 0) p.sendMessage("§6Seu saldo: §e" + plugin.getEconomyService().money(plugin.getEconomyService().balance(p)));
                else if (args.length == 3 && (args[0].equalsIgnoreCase("dar") || args[0].equalsIgnoreCase("retirar"))) {
                    if (!p.hasPermission("chkrpg.admin")) { p.sendMessage("§cSem permissão."); return true; }
                    Player target = Bukkit.getPlayerExact(args[1]);
                    if (target == null) { p.sendMessage("§cJogador precisa estar online."); return true; }
                    try {
                        // The comma is turned into a point, so both "12,5" and "12.5" parse to
                        // 12.5. The value must be above zero and at most one billion.
                        double value = Double.parseDouble(args[2].replace(',', '.'));
                        if (value <= 0 || value > 1_000_000_000) { p.sendMessage("§cValor inválido."); return true; }
                        if (args[0].equalsIgnoreCase("dar")) plugin.getEconomyService().add(target, value, "administração");
                        else if (!plugin.getEconomyService().take(target, value)) { p.sendMessage("§cO jogador não tem saldo suficiente."); return true; }
                        p.sendMessage("§aSaldo atualizado para " + target.getName() + ".");
                    } catch (NumberFormatException ex) { p.sendMessage("§cInforme um valor válido."); }
                } else p.sendMessage("§eUse /dinheiro | /dinheiro dar <jogador> <valor> | /dinheiro retirar <jogador> <valor>.");
            }
            case "pagar" -> {
                if (args.length != 2) { p.sendMessage("§eUse: /pagar <jogador> <valor>"); return true; }
                try {
                    double value = Double.parseDouble(args[1].replace(',', '.'));
                    if (value <= 0 || value > 1_000_000_000) { p.sendMessage("§cValor inválido."); return true; }
                    // The target name goes to pay exactly as typed; pay returns false on any
                    // failure, and one generic message covers all of them.
                    if (!plugin.getEconomyService().pay(p, args[0], value)) p.sendMessage("§cPagamento não realizado. Confira jogador, valor e saldo.");
                } catch (NumberFormatException ex) { p.sendMessage("§cInforme um valor válido."); }
            }
            default -> { return false; }
        }
        return true;
    }
    /**
     * menu (or no argument) opens the main menu, usar casts, tema opens a theme, evoluir upgrades
     * a theme or spell, and anything else lists spells. For "usar bola de fogo" the join gives
     * "usar_bola_de_fogo", and cutting the first 4+1 characters leaves "bola_de_fogo".
     */
    private void handleMagic(Player p, String[] args) {
        // Multi-word names are joined with "_" after the subcommand prefix
        if (args.length == 0 || args[0].equalsIgnoreCase("menu")) plugin.getMagicService().openMain(p);
        else if (args[0].equalsIgnoreCase("usar") && args.length >= 2) plugin.getMagicService().cast(p, String.join("_", args).substring(args[0].length() + 1));
        else if (args[0].equalsIgnoreCase("tema") && args.length >= 2) plugin.getMagicService().openTheme(p, String.join("_", args).substring(args[0].length() + 1));
        else if (args[0].equalsIgnoreCase("evoluir") && args.length >= 3) {
            String kind = args[1].toLowerCase();
            // Cuts both leading words and their two underscores. "evoluir tema fogo azul" joins to
            // "evoluir_tema_fogo_azul"; removing 7+4+2 = 13 characters leaves "fogo_azul".
            String id = String.join("_", args).substring(args[0].length() + args[1].length() + 2);
            // The boolean tells evolve whether the id names a theme (true) or a single spell
            // (false).
            if (kind.equals("tema")) plugin.getMagicService().evolve(p, true, id);
            else if (kind.equals("magia")) plugin.getMagicService().evolve(p, false, id);
            else p.sendMessage("§eUse /magia evoluir <tema|magia> <nome>.");
        } else plugin.getMagicService().list(p);
    }

    private void showStatus(Player p, PlayerProfile pp) {
        // Max health comes from the live attribute value, so any modifiers currently on the
        // attribute are included.
        var maxHp = p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        p.sendMessage("§8§m-------------------------------");
        p.sendMessage("§6§lCHK RPG §7| §f" + p.getName());
        // Values are rounded to whole numbers for display, so 19.6 health shows as 20.
        p.sendMessage("§cVida: §f" + Math.round(p.getHealth()) + "/" + Math.round(maxHp));
        p.sendMessage("§bMana: §f" + Math.round(pp.mana) + "/" + Math.round(plugin.getMaxMana(pp)));
        p.sendMessage("§aStamina: §f" + Math.round(pp.stamina) + "/" + Math.round(plugin.getMaxStamina(pp)));
        p.sendMessage("§eNível: §f" + pp.level + " §7| XP: §f" + pp.xp + "/" + plugin.getXpNeeded(pp.level));
        p.sendMessage("§dPontos de evolução: §f" + pp.evolutionPoints);
        p.sendMessage("§6Dinheiro: §f" + plugin.getEconomyService().money(pp.money));
        p.sendMessage("§6Raça: §f" + RaceManager.display(pp.race) + " §7| Classe: §f" + (pp.playerClass.isBlank() ? "Não escolhida" : plugin.getClassManager().getDisplay(pp.playerClass)));
        p.sendMessage("§8§m-------------------------------");
    }

    /**
     * Sorts every stored profile by the chosen stat and prints the top ten, then prints the
     * caller's position in the full sorted list.
     */
    private void showRank(Player p, String category) {
        List<PlayerProfile> list = plugin.getDataManager().allProfiles();
        Comparator<PlayerProfile> comparator;
        String title;
        switch (category) {
            case "chefes" -> { comparator = Comparator.comparingInt((PlayerProfile pp) -> pp.bossKills).reversed(); title = "Ranking de chefes"; }
            case "magia" -> { comparator = Comparator.comparingLong((PlayerProfile pp) -> pp.magicXp).reversed(); title = "Ranking de magia"; }
            case "dinheiro" -> { comparator = Comparator.comparingDouble((PlayerProfile pp) -> pp.money).reversed(); title = "Ranking de riqueza"; }
            // Deaths is the only ascending order, so fewer deaths rank higher.
            case "mortes" -> { comparator = Comparator.comparingInt(pp -> pp.deaths); title = "Ranking de menor número de mortes"; }
            case "masmorras" -> { comparator = Comparator.comparingInt((PlayerProfile pp) -> pp.dungeonClears).reversed(); title = "Ranking de masmorras"; }
            case "pvp" -> { comparator = Comparator.comparingInt((PlayerProfile pp) -> pp.pvpWins).reversed(); title = "Ranking PvP"; }
            // The default ranking sorts by level descending and breaks ties by totalXp descending,
            // so two level-10 players with 5000 and 3000 total XP rank in that order.
            default -> { comparator = Comparator.comparingInt((PlayerProfile pp) -> pp.level).reversed().thenComparing(Comparator.comparingLong((PlayerProfile pp) -> pp.totalXp).reversed()); title = "Ranking de nível"; }
        }
        // Sorts the list returned by allProfiles in place.
        list.sort(comparator);
        p.sendMessage("§6§l" + title);
        int order = 1;
        // Only the first ten entries are printed, numbered from #1.
        for (var profile : list.stream().limit(10).toList()) {
            // This label switch mirrors the comparator switch, so each category displays the same
            // stat it was sorted by.
            String value = switch (category) {
                case "chefes" -> profile.bossKills + " chefes";
                case "magia" -> profile.magicXp + " MXP";
                case "dinheiro" -> plugin.getEconomyService().money(profile.money);
                case "mortes" -> profile.deaths + " mortes";
                case "masmorras" -> profile.dungeonClears + " masmorras";
                case "pvp" -> profile.pvpWins + " vitórias";
                default -> "Nível " + profile.level + " | " + profile.totalXp + " XP total";
            };
            p.sendMessage("§e#" + order++ + " §f" + profile.name + " §7— §b" + value);
        }
        // Counts up until the caller's uuid is found; with 3 profiles and the caller second, own
        // ends at 2. If the caller is never found, own becomes size+1 and the text shows no rank.
        int own = 1;
        for (PlayerProfile profile : list) {
            if (profile.uuid.equals(p.getUniqueId())) break;
            own++;
        }
        p.sendMessage("§7Sua posição nesta categoria: §f#" + (own > list.size() ? "sem classificação" : own));
    }

    /**
     * convidar invites an online, authenticated player to a combo pair, aceitar takes a pending
     * invite, and cancelar ends the pair.
     */
    private void handleCombo(Player p, String[] args) {
        if (args.length == 0) { p.sendMessage("§e/combo convidar <jogador> | /combo aceitar | /combo cancelar"); return; }
        switch (args[0].toLowerCase()) {
            case "convidar" -> {
                if (args.length < 2) { p.sendMessage("§eUse /combo convidar <jogador>."); return; }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) { p.sendMessage("§cJogador não está online."); return; }
                if (!plugin.getAuthService().isAuthenticated(t.getUniqueId())) { p.sendMessage("§cO jogador ainda não está autenticado."); return; }
                plugin.getMagicService().invite(p, t);
            }
            // accept returns false when this player has no pending invite.
            case "aceitar" -> { if (!plugin.getMagicService().accept(p)) p.sendMessage("§cVocê não tem convite pendente."); }
            // The closing message is sent whether or not a pair existed.
            case "cancelar" -> { plugin.getMagicService().cancelPair(p); p.sendMessage("§eDupla de combos encerrada."); }
            default -> p.sendMessage("§e/combo convidar <jogador> | /combo aceitar | /combo cancelar");
        }
    }

    /**
     * Only the domador class may link, and only to an online, authenticated player whose race is
     * semi-animal, with at most one bond at a time.
     */
    private void handleLink(Player p, String[] args, PlayerProfile pp) {
        if (!"domador".equalsIgnoreCase(pp.playerClass)) { p.sendMessage("§cSomente Domadores podem criar vínculos."); return; }
        if (args.length < 1) { p.sendMessage("§eUse /vincular <jogador>."); return; }
        Player t = Bukkit.getPlayerExact(args[0]);
        if (t == null) { p.sendMessage("§cJogador não encontrado online."); return; }
        if (!plugin.getAuthService().isAuthenticated(t.getUniqueId())) { p.sendMessage("§cEsse jogador ainda não concluiu a autenticação."); return; }
        if (!pp.tamerBond.isBlank()) { p.sendMessage("§cVocê já possui um vínculo. Não pode manter dois vínculos ao mesmo tempo."); return; }
        PlayerProfile target = plugin.getDataManager().get(t.getUniqueId(), t.getName());
        if (!RaceManager.isSemiAnimal(target.race)) { p.sendMessage("§cO jogador precisa ter uma raça semi-animal para receber vínculo."); return; }
        // The bond is stored as "player:" plus the target uuid, while a beast bond uses "entity:",
        // so the prefix tells the two kinds apart. Only the caller's profile is changed and saved;
        // the target's profile is only read.
        pp.tamerBond = "player:" + t.getUniqueId();
        plugin.getDataManager().save(pp);
        p.sendMessage("§aVínculo criado com " + t.getName() + "!");
        t.sendMessage("§d" + p.getName() + " vinculou você como companheiro de uma classe Domador.");
    }

    private void handleBeastLink(Player p, PlayerProfile pp) {
        if (!"domador".equalsIgnoreCase(pp.playerClass)) { p.sendMessage("§cSomente Domadores podem vincular feras."); return; }
        // best starts at 100, the square of 10 blocks, because distances are compared squared.
        // This trims the 10-block search box down to a sphere of strictly under 10 blocks.
        Entity nearest = null; double best = 100;
        for (Entity e : p.getNearbyEntities(10, 10, 10)) {
            // Candidates must be tameable and either untamed or already owned by the caller, so
            // beasts owned by others are skipped.
            if (e instanceof Tameable tame && (!tame.isTamed() || p.equals(tame.getOwner()))) {
                double d = e.getLocation().distanceSquared(p.getLocation());
                if (d < best) { best = d; nearest = e; }
            }
        }
        // A null nearest, meaning nothing qualified, also fails this pattern check.
        if (!(nearest instanceof Tameable tame)) { p.sendMessage("§cNenhuma fera domesticável encontrada a até 10 blocos."); return; }
        // The existing-bond check runs after the search, so a player who already has a bond gets
        // the refusal and nothing is changed.
        if (!pp.tamerBond.isBlank()) { p.sendMessage("§cVocê já possui um vínculo. Não pode manter dois vínculos ao mesmo tempo."); return; }
        // The entity is tamed with the caller as owner before the bond is recorded, so an untamed
        // wolf nearby becomes the caller's.
        tame.setTamed(true); tame.setOwner(p);
        pp.tamerBond = "entity:" + tame.getUniqueId();
        plugin.getDataManager().save(pp);
        p.sendMessage("§aVínculo criado com sua fera!");
    }

    /**
     * listar, or no argument, lists dungeons; entrar needs a name; sair calls leave with true;
     * definir is admin-only and needs a name plus integer radius and wave count.
     */
    private void handleDungeon(Player p, String[] args) {
        if (args.length == 0 || args[0].equalsIgnoreCase("listar")) plugin.getDungeonService().list(p);
        else if (args[0].equalsIgnoreCase("entrar")) {
            if (args.length < 2) { p.sendMessage("§eUse: /masmorra entrar <nome>"); return; }
            plugin.getDungeonService().enter(p, args[1]);
        } else if (args[0].equalsIgnoreCase("sair")) plugin.getDungeonService().leave(p, true);
        else if (args[0].equalsIgnoreCase("definir")) {
            if (!p.hasPermission("chkrpg.admin")) { p.sendMessage("§cSem permissão."); return; }
            if (args.length < 4) { p.sendMessage("§eUse: /masmorra definir <nome> <raio> <ondas>"); return; }
            try { plugin.getDungeonService().define(p, args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3])); }
            catch (NumberFormatException ex) { p.sendMessage("§cRaio e quantidade de ondas precisam ser números."); }
        } else p.sendMessage("§e/masmorra listar | entrar <nome> | sair | definir <nome> <raio> <ondas> (admin)");
    }

    /**
     * The syntax is /resetmap <world> confirmar; without the confirmation word only the warning is
     * shown, so a mistyped command cannot reset a world.
     */
    private boolean resetMap(CommandSender sender, String[] args) {
        if (!sender.hasPermission("chkrpg.admin")) { sender.sendMessage("§cSem permissão."); return true; }
        if (args.length < 2 || !args[1].equalsIgnoreCase("confirmar")) {
            sender.sendMessage("§cATENÇÃO: /resetmap <mundo> confirmar");
            sender.sendMessage("§7O mundo antigo será guardado em plugins/CHK-RPG/backups antes de ser recriado.");
            return true;
        }
        String worldName = args[0];
        World world = Bukkit.getWorld(worldName);
        if (world == null) { sender.sendMessage("§cMundo não carregado/encontrado: " + worldName); return true; }
        String lobby = plugin.getConfig().getString("lobby.world", "");
        // The lobby world is protected only while lobby.enabled is true, and the name match
        // ignores case.
        if (plugin.getConfig().getBoolean("lobby.enabled", false) && world.getName().equalsIgnoreCase(lobby)) { sender.sendMessage("§cO mundo do lobby é protegido e não pode ser resetado por este comando."); return true; }
        // Players must leave first, because the world is unloaded and its folder moved right
        // after.
        if (!world.getPlayers().isEmpty()) { sender.sendMessage("§cTodos os jogadores precisam sair desse mundo antes do reset."); return true; }
        // Name, environment, seed and folder are captured before unloading, because the new world
        // is built from these values after the old one is gone.
        String name = world.getName();
        World.Environment env = world.getEnvironment();
        long seed = world.getSeed();
        File folder = world.getWorldFolder();
        File backups = new File(plugin.getDataFolder(), "backups");
        if (!backups.exists()) backups.mkdirs();
        // The backup folder is named after the world plus a timestamp in yyyyMMdd-HHmmss form, so
        // resets in different seconds get separate folders.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File backup = new File(backups, name + "-" + stamp);
        // Unloading with save true writes the world to disk so the backup holds its latest state;
        // if unloading fails, nothing has been moved yet.
        if (!Bukkit.unloadWorld(world, true)) { sender.sendMessage("§cNão foi possível descarregar o mundo."); return true; }
        try {
            // Moves the whole folder instead of copying it, so the old files leave the world's
            // path and the new world is created fresh there.
            Files.move(folder.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Uses the same name, environment and seed, so the world regenerates from the same
            // seed.
            World created = new WorldCreator(name).environment(env).seed(seed).createWorld();
            // At this point the old world exists only in the backup, so the message gives its
            // path.
            if (created == null) { sender.sendMessage("§cBackup feito, mas o mundo não foi recriado. Backup: " + backup.getPath()); return true; }
            sender.sendMessage("§aMundo " + name + " resetado. Backup salvo em: " + backup.getPath());
        } catch (Exception ex) {
            sender.sendMessage("§cFalha ao resetar: " + ex.getMessage());
            sender.sendMessage("§eSe existir, o backup está em " + backup.getPath());
            plugin.getLogger().severe("Falha no resetmap de " + name + ": " + ex.getMessage());
        }
        return true;
    }
}
