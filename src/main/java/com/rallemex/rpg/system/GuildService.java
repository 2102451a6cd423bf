/*
 * Keeps player guilds in a YAML file in the plugin's data folder and runs them through chest menus
 * and /guilda subcommands. Each guild lives under "guilds.<random UUID>" with name, tag, owner,
 * public, pvp, level, xp, max-members and a list of member UUID strings. Pending invites live
 * under "invites.<player UUID>.<guild id>". Menu clicks enter through handleClick, which tells
 * menus apart by title and slot, and commands enter through handleCommand; both lead to the same
 * private actions. Each action edits the in-memory configuration and then writes the whole file
 * through save. Membership is never cached: guildOf rescans every guild on each call.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public class GuildService {
    /**
     * These titles also identify the menus: handleClick compares the open inventory's title with
     * these exact strings, so changing one changes which branch its clicks reach.
     */
    public static final String MAIN_TITLE = "§8Menu de Guildas";
    public static final String SEARCH_TITLE = "§8Procurar Guildas";
    public static final String MY_TITLE = "§8Minha Guilda";
    public static final String EDIT_TITLE = "§8Editar Guilda";

    private final ChkRpgPlugin plugin;
    private final File file;
    /**
     * Holds the whole guild state in memory. It is loaded once in the constructor and written back
     * after every change; nothing here reloads it from disk.
     */
    private YamlConfiguration data;
    private final Map<UUID, String> pendingNames = new HashMap<>();

    public GuildService(ChkRpgPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "guildas.yml");
        // Creating the folder first lets later saves write the file; a missing file loads as an
        // empty configuration, so guildIds starts out empty.
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    public void openMain(Player p) {
        // The slots 10, 12, 14 and 16 used here must match the MAIN_TITLE branch of handleClick,
        // which dispatches on the slot number alone.
        Inventory inv = Bukkit.createInventory(null, 27, MAIN_TITLE);
        inv.setItem(10, item(Material.NAME_TAG, "§aCriar guilda", "§7Fundar sua própria guilda", "§e/guilda criar <nome>"));
        inv.setItem(12, item(Material.PLAYER_HEAD, "§bProcurar guildas", "§7Veja as guildas públicas", "§eClique para abrir"));
        inv.setItem(14, item(Material.BOOK, "§6Minha guilda", "§7Ver membros e configurações", "§eClique para abrir"));
        inv.setItem(16, item(Material.GOLDEN_HELMET, "§dRanking de guildas", "§7As guildas com mais XP", "§eClique para ver"));
        p.openInventory(inv);
    }

    public void openSearch(Player p) {
        // The first 45 slots hold guild heads and slot 49 holds the back button, so at most 45
        // guilds are listed, in key order.
        Inventory inv = Bukkit.createInventory(null, 54, SEARCH_TITLE);
        int slot = 0;
        for (String id : guildIds()) {
            if (slot >= 45) break;
            String base = "guilds." + id;
            UUID owner;
            // A missing owner falls back to "", which makes fromString throw, so a guild with no
            // valid owner is skipped and does not use a slot.
            try { owner = UUID.fromString(data.getString(base + ".owner", "")); }
            catch (Exception ex) { continue; }
            OfflinePlayer op = Bukkit.getOfflinePlayer(owner);
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                meta.setOwningPlayer(op);
                String name = data.getString(base + ".name", "Guilda");
                String tag = data.getString(base + ".tag", "");
                meta.setDisplayName("§e" + name + " §7[" + tag + "]");
                meta.setLore(List.of(
                        "§7Líder: §f" + Objects.toString(op.getName(), "Desconhecido"),
                        "§7Membros: §f" + data.getStringList(base + ".members").size(),
                        "§7Nível: §f" + data.getInt(base + ".level", 1),
                        data.getBoolean(base + ".public", true) ? "§aPública — clique para entrar" : "§cPrivada — precisa de convite"
                ));
                // Tagging the head with "guild:join:<id>" lets handleClick join from the item
                // itself, before any title or slot check.
                meta.getPersistentDataContainer().set(plugin.getGuiKey(), PersistentDataType.STRING, "guild:join:" + id);
                head.setItemMeta(meta);
            }
            // The slot only advances for guilds actually listed, so skipped guilds leave no gaps.
            inv.setItem(slot++, head);
        }
        inv.setItem(49, item(Material.ARROW, "§cVoltar", "§7Voltar ao menu"));
        p.openInventory(inv);
    }

    public void openMy(Player p) {
        String id = guildOf(p.getUniqueId());
        if (id == null) {
            p.sendMessage("§cVocê não está em uma guilda. Use /guilda criar <nome> ou procure uma guilda pública.");
            return;
        }
        String base = "guilds." + id;
        Inventory inv = Bukkit.createInventory(null, 27, MY_TITLE);
        // Leadership decides only whether the edit button appears; handleClick checks it again
        // before opening the edit menu.
        boolean leader = data.getString(base + ".owner", "").equals(p.getUniqueId().toString());
        inv.setItem(4, item(Material.BOOK, "§e" + data.getString(base + ".name", "Guilda"),
                "§7Sigla: §f" + data.getString(base + ".tag", ""),
                "§7Tipo: " + (data.getBoolean(base + ".public", true) ? "§aPública" : "§cPrivada"),
                "§7Nível: §f" + data.getInt(base + ".level", 1),
                "§7XP: §f" + data.getLong(base + ".xp", 0L)));
        inv.setItem(10, item(Material.PLAYER_HEAD, "§bMembros", "§7Total: §f" + data.getStringList(base + ".members").size()));
        inv.setItem(12, item(Material.COMPASS, "§bLocalizar membros", "§7Ver coordenadas dos membros online"));
        if (leader) inv.setItem(13, item(Material.REDSTONE, "§6Editar guilda", "§7Alterar nome, sigla, privacidade e PvP", "§eClique para editar"));
        inv.setItem(16, item(Material.OAK_DOOR, "§cSair da guilda", "§7Deixar esta guilda"));
        inv.setItem(22, item(Material.ARROW, "§cVoltar", "§7Voltar ao menu"));
        p.openInventory(inv);
    }

    public void openEdit(Player p) {
        String id = guildOf(p.getUniqueId());
        // Being guildless and being a plain member get the same refusal message.
        if (id == null || !isLeader(p.getUniqueId(), id)) {
            p.sendMessage("§cSomente o líder pode editar a guilda.");
            return;
        }
        String base = "guilds." + id;
        Inventory inv = Bukkit.createInventory(null, 27, EDIT_TITLE);
        inv.setItem(11, item(Material.NAME_TAG, "§eAlterar nome", "§7Use: /guilda renomear <novo nome>"));
        inv.setItem(13, item(Material.PAPER, "§eAlterar sigla", "§7Use: /guilda sigla <3-5 letras>"));
        // Privacy defaults to true, the same default every other reader uses, so a guild without
        // the key counts as public.
        inv.setItem(15, item(data.getBoolean(base + ".public", true) ? Material.LIME_DYE : Material.GRAY_DYE,
                "§ePrivacidade: " + (data.getBoolean(base + ".public", true) ? "§aPÚBLICA" : "§cPRIVADA"),
                "§7Clique para alternar entre pública e privada"));
        // PvP defaults to false, so a guild that never toggled it blocks damage between its
        // members in shouldBlockGuildDamage.
        inv.setItem(17, item(data.getBoolean(base + ".pvp", false) ? Material.IRON_SWORD : Material.SHIELD,
                "§ePvP entre membros: " + (data.getBoolean(base + ".pvp", false) ? "§aATIVADO" : "§cDESATIVADO"),
                "§7Controla dano entre integrantes da guilda"));
        inv.setItem(22, item(Material.ARROW, "§cVoltar", "§7Voltar à guilda"));
        p.openInventory(inv);
    }

    public void handleClick(Player p, String title, int slot, ItemStack clicked) {
        if (clicked == null || !clicked.hasItemMeta()) return;
        ItemMeta meta = clicked.getItemMeta();
        // The join tag is checked before the title, so a tagged head joins its guild from whatever
        // menu it is clicked in.
        String join = meta.getPersistentDataContainer().get(plugin.getGuiKey(), PersistentDataType.STRING);
        if (join != null && join.startsWith("guild:join:")) {
            // The id comes from the item, and the guild may have been dissolved since the menu
            // opened, so joinPublic checks again that it exists.
            String id = join.substring("guild:join:".length());
            joinPublic(p, id);
            return;
        }

        if (MAIN_TITLE.equals(title)) {
            if (slot == 10) p.sendMessage("§eUse /guilda criar <nome> [sigla] [publica|privada]");
            else if (slot == 12) openSearch(p);
            else if (slot == 14) openMy(p);
            else if (slot == 16) showRanking(p);
        } else if (SEARCH_TITLE.equals(title)) {
            if (slot == 49) openMain(p);
            else if (clicked.getType() == Material.PLAYER_HEAD && join == null) p.sendMessage("§cGuilda não disponível.");
        } else if (MY_TITLE.equals(title)) {
            // Leadership is checked again here because it may have changed since the menu was
            // opened.
            if (slot == 13 && isLeaderOfOwnGuild(p)) openEdit(p);
            else if (slot == 16) leave(p);
            else if (slot == 22) openMain(p);
            else if (slot == 10) showMembers(p);
            else if (slot == 12) showMemberLocations(p);
        } else if (EDIT_TITLE.equals(title)) {
            if (slot == 15) togglePrivacy(p);
            else if (slot == 17) toggleGuildPvp(p);
            else if (slot == 22) openMy(p);
            else if (slot == 11) p.sendMessage("§eUse /guilda renomear <novo nome>");
            else if (slot == 13) p.sendMessage("§eUse /guilda sigla <3-5 letras>");
        }
    }

    public void handleCommand(Player p, String[] args) {
        // An empty command or "menu" in any case opens the main menu before subcommand dispatch.
        if (args.length == 0 || args[0].equalsIgnoreCase("menu")) { openMain(p); return; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "criar" -> {
                if (guildOf(p.getUniqueId()) != null) { p.sendMessage("§cVocê já pertence a uma guilda."); return; }
                if (args.length < 2) { p.sendMessage("§eUse: /guilda criar <nome> [sigla] [publica|privada]"); return; }
                // Underscores let a name with spaces fit in one argument, e.g. "Os_Lobos" becomes
                // "Os Lobos".
                String name = args[1].replace('_', ' ');
                // With no tag given, the tag is the name's ASCII letters in upper case, e.g. "Os
                // Lobos" gives "OSLOBOS". That is 7 letters and fails the next check, so longer
                // names need an explicit tag. An explicit tag is upper-cased but not filtered to
                // letters.
                String tag = args.length >= 3 ? args[2].toUpperCase(Locale.ROOT) : name.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
                if (tag.length() < 2 || tag.length() > 5) { p.sendMessage("§cA sigla precisa ter de 2 a 5 letras."); return; }
                // The guild is public unless a fourth argument equals "privada" in any case; any
                // other word also makes it public.
                boolean pub = args.length < 4 || !args[3].equalsIgnoreCase("privada");
                create(p, name, tag, pub);
            }
            case "procurar" -> openSearch(p);
            case "editar" -> openEdit(p);
            case "privacidade" -> togglePrivacy(p);
            // The remaining words are joined with spaces, e.g. "/guilda renomear Os Lobos" stores
            // "Os Lobos". Underscores are kept as typed, and create's 3–24 length rule is not
            // applied. Without a name argument nothing happens and no message is sent.
            case "renomear" -> { if (args.length >= 2 && requireLeader(p)) { String id = guildOf(p.getUniqueId()); data.set("guilds." + id + ".name", String.join(" ", Arrays.copyOfRange(args, 1, args.length))); save(); p.sendMessage("§aNome da guilda atualizado."); } }
            // The command needs exactly one word after "sigla", and that word must be 2 to 5
            // characters long after upper-casing.
            case "sigla" -> { if (args.length == 2 && requireLeader(p)) { String tag = args[1].toUpperCase(Locale.ROOT); if (tag.length() < 2 || tag.length() > 5) { p.sendMessage("§cA sigla precisa ter de 2 a 5 letras."); return; } data.set("guilds." + guildOf(p.getUniqueId()) + ".tag", tag); save(); p.sendMessage("§aSigla atualizada."); } }
            case "convidar" -> invite(p, args);
            case "aceitar" -> accept(p, args);
            case "sair" -> leave(p);
            case "dissolver" -> dissolve(p);
            case "ranking", "rank" -> showRanking(p);
            case "membros" -> showMembers(p);
            default -> p.sendMessage("§e/guilda | criar | procurar | editar | privacidade | convidar | aceitar | membros | ranking | sair | dissolver");
        }
    }

    public void addGuildXp(UUID playerId, int amount) {
        // Zero or negative amounts are ignored, as are players without a guild, so callers can
        // report XP for every player.
        if (amount <= 0) return;
        String id = guildOf(playerId);
        if (id == null) return;
        String base = "guilds." + id;
        // Guilds gain a tenth of the amount, rounded down, and at least 1 per call, e.g. amount 5
        // gives 0, which is raised to 1.
        long xp = data.getLong(base + ".xp", 0L) + Math.max(1, amount / 10);
        int level = data.getInt(base + ".level", 1);
        // Each level costs level * 500 XP; carry the remainder over
        while (xp >= level * 500L) { xp -= level * 500L; level++; }
        // Stored XP is only the progress inside the current level. Example: level 1 with 480 XP,
        // amount 250 → +25 → 505, then 505 − 500 = 5 at level 2, where the next level costs 1000.
        data.set(base + ".xp", xp);
        data.set(base + ".level", level);
        // The member cap grows by 2 per level from 20 and stops at 50, reached at level 16 (20 +
        // 15·2).
        data.set(base + ".max-members", Math.min(50, 20 + (level - 1) * 2));
        save();
    }

    private void create(Player p, String name, String tag, boolean pub) {
        // The 3–24 character rule is only enforced here.
        if (name.length() < 3 || name.length() > 24) { p.sendMessage("§cO nome deve ter entre 3 e 24 caracteres."); return; }
        // The key is a random UUID, so renaming keeps the key that invites, join tags and accept
        // commands refer to.
        String id = UUID.randomUUID().toString();
        String base = "guilds." + id;
        data.set(base + ".name", name);
        data.set(base + ".tag", tag);
        data.set(base + ".owner", p.getUniqueId().toString());
        data.set(base + ".public", pub);
        data.set(base + ".level", 1);
        data.set(base + ".xp", 0L);
        // The founder is both owner and first member. max-members is not written until the first
        // XP gain, so readers fall back to 20.
        data.set(base + ".members", List.of(p.getUniqueId().toString()));
        save();
        p.sendMessage("§aGuilda §e" + name + " §acriada! Tipo: " + (pub ? "§aPública" : "§cPrivada"));
    }

    private void joinPublic(Player p, String id) {
        String base = "guilds." + id;
        // Existence and privacy are checked before membership, so a stale or private head gives
        // its own message even to players already in a guild.
        if (!data.contains(base)) { p.sendMessage("§cEsta guilda não existe mais."); return; }
        if (!data.getBoolean(base + ".public", true)) { p.sendMessage("§cEsta guilda é privada. Peça um convite ao líder."); return; }
        if (guildOf(p.getUniqueId()) != null) { p.sendMessage("§cSaia da sua guilda atual antes de entrar em outra."); return; }
        List<String> members = data.getStringList(base + ".members");
        // A full guild refuses the join; the cap falls back to 20 until addGuildXp has stored one.
        if (members.size() >= data.getInt(base + ".max-members", 20)) { p.sendMessage("§cEsta guilda está cheia."); return; }
        members.add(p.getUniqueId().toString());
        data.set(base + ".members", members);
        save();
        p.sendMessage("§aVocê entrou na guilda §e" + data.getString(base + ".name") + "§a!");
        notifyGuild(id, "§a" + p.getName() + " entrou na guilda.");
    }

    private void invite(Player p, String[] args) {
        // A wrong argument count and a missing rank both lead to the usage message; when the rank
        // is missing, requireLeaderOrOfficer has already sent its own refusal. Officers are read
        // from the guild's officers list.
        if (args.length != 2 || !requireLeaderOrOfficer(p)) { p.sendMessage("§eUse: /guilda convidar <jogador>"); return; }
        String id = guildOf(p.getUniqueId());
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) { p.sendMessage("§cJogador não encontrado online."); return; }
        if (guildOf(target.getUniqueId()) != null) { p.sendMessage("§cEsse jogador já está em uma guilda."); return; }
        // One flag is kept per target and guild, so invites from several guilds can wait at once;
        // each stays until accepted.
        data.set("invites." + target.getUniqueId() + "." + id, true);
        save();
        // The raw guild id is sent because accept takes exactly that id as its argument.
        target.sendMessage("§eVocê recebeu convite para §6" + data.getString("guilds." + id + ".name") + "§e. Use /guilda aceitar " + id);
        p.sendMessage("§aConvite enviado.");
    }

    private void accept(Player p, String[] args) {
        if (args.length != 2) { p.sendMessage("§eUse: /guilda aceitar <id-do-convite>"); return; }
        if (guildOf(p.getUniqueId()) != null) { p.sendMessage("§cVocê já está em uma guilda."); return; }
        String id = args[1];
        String invitePath = "invites." + p.getUniqueId() + "." + id;
        // The guild is checked as well as the flag, because dissolve removes the guild but leaves
        // invites pointing at it.
        if (!data.getBoolean(invitePath, false) || !data.contains("guilds." + id)) { p.sendMessage("§cConvite inválido ou expirado."); return; }
        List<String> members = data.getStringList("guilds." + id + ".members");
        if (members.size() >= data.getInt("guilds." + id + ".max-members", 20)) { p.sendMessage("§cGuilda cheia."); return; }
        members.add(p.getUniqueId().toString());
        data.set("guilds." + id + ".members", members);
        // Only the accepted invite is removed; the player's other invites remain in the file.
        data.set(invitePath, null);
        save();
        p.sendMessage("§aVocê entrou na guilda §e" + data.getString("guilds." + id + ".name"));
    }

    private void leave(Player p) {
        String id = guildOf(p.getUniqueId());
        if (id == null) { p.sendMessage("§cVocê não está em uma guilda."); return; }
        // Leaving is refused to the owner, so a guild always keeps its owner among its members
        // until it is dissolved.
        if (isLeader(p.getUniqueId(), id)) { p.sendMessage("§cO líder precisa transferir a liderança ou dissolver a guilda. (Dissolução: /guilda dissolver)"); return; }
        List<String> members = data.getStringList("guilds." + id + ".members");
        members.remove(p.getUniqueId().toString());
        data.set("guilds." + id + ".members", members);
        save();
        p.sendMessage("§eVocê saiu da guilda.");
        notifyGuild(id, "§e" + p.getName() + " saiu da guilda.");
    }

    private void dissolve(Player p) {
        if (!requireLeader(p)) return;
        String id = guildOf(p.getUniqueId());
        String name = data.getString("guilds." + id + ".name", "Guilda");
        // Removing the section drops members, settings and XP in one step. Members are not
        // notified, and invites to this id are left behind but rejected by accept.
        data.set("guilds." + id, null);
        save();
        p.sendMessage("§cGuilda " + name + " foi dissolvida.");
    }

    private void togglePrivacy(Player p) {
        if (!requireLeader(p)) return;
        String id = guildOf(p.getUniqueId());
        String path = "guilds." + id + ".public";
        // The default matches the rest of the class, so the first toggle of a guild without the
        // key makes it private.
        boolean next = !data.getBoolean(path, true);
        data.set(path, next);
        save();
        p.sendMessage("§aGuilda agora é " + (next ? "§aPÚBLICA" : "§cPRIVADA") + "§a.");
        // The edit menu is reopened to refresh its icons, including when the toggle came from
        // /guilda privacidade.
        openEdit(p);
    }

    private void toggleGuildPvp(Player p) {
        if (!requireLeader(p)) return;
        String id = guildOf(p.getUniqueId());
        String path = "guilds." + id + ".pvp";
        boolean next = !data.getBoolean(path, false);
        data.set(path, next);
        save();
        p.sendMessage("§ePvP entre membros: " + (next ? "§aATIVADO" : "§cDESATIVADO"));
        openEdit(p);
    }

    /**
     * Damage is blocked only when both players are in the same guild and that guild's pvp flag is
     * off; each guildOf call rescans every guild.
     */
    public boolean shouldBlockGuildDamage(Player attacker, Player victim) {
        String attackerGuild = guildOf(attacker.getUniqueId());
        if (attackerGuild == null || !attackerGuild.equals(guildOf(victim.getUniqueId()))) return false;
        return !data.getBoolean("guilds." + attackerGuild + ".pvp", false);
    }

    private void showMemberLocations(Player p) {
        String id = guildOf(p.getUniqueId());
        if (id == null) { p.sendMessage("§cVocê não está em uma guilda."); return; }
        p.sendMessage("§6§lLOCALIZAÇÃO DOS MEMBROS ONLINE");
        int found = 0;
        for (String member : data.getStringList("guilds." + id + ".members")) {
            try {
                // Malformed member entries throw IllegalArgumentException and are skipped; members
                // who are offline, and the player asking, are passed over.
                Player online = Bukkit.getPlayer(UUID.fromString(member));
                if (online == null || online.equals(p)) continue;
                Location loc = online.getLocation();
                p.sendMessage("§e" + online.getName() + " §7— " + online.getWorld().getName() + " §fX: " + loc.getBlockX() + " Y: " + loc.getBlockY() + " Z: " + loc.getBlockZ());
                found++;
            } catch (IllegalArgumentException ignored) {}
        }
        if (found == 0) p.sendMessage("§7Nenhum outro membro está online.");
    }

    private void showMembers(Player p) {
        String id = guildOf(p.getUniqueId());
        if (id == null) { p.sendMessage("§cVocê não está em uma guilda."); return; }
        String owner = data.getString("guilds." + id + ".owner", "");
        p.sendMessage("§6Membros de " + data.getString("guilds." + id + ".name") + ":");
        for (String member : data.getStringList("guilds." + id + ".members")) {
            try {
                UUID uuid = UUID.fromString(member);
                OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
                // A member whose name the server does not know is listed by its raw UUID string.
                p.sendMessage((member.equals(owner) ? "§6[LÍDER] " : "§7[Membro] ") + "§f" + Objects.toString(op.getName(), member));
            } catch (Exception ignored) {}
        }
    }

    private void showRanking(Player p) {
        List<String> ids = guildIds();
        // The sort runs on level, then on stored XP, in descending order, since stored XP is only
        // progress within the current level. So a level-3 guild holding 10 XP ranks above a
        // level-1 guild holding 400.
        ids.sort(Comparator.comparingInt((String id) -> data.getInt("guilds." + id + ".level", 1)).thenComparingLong(id -> data.getLong("guilds." + id + ".xp", 0L)).reversed());
        p.sendMessage("§6§lRANKING DE GUILDAS");
        int rank = 1;
        for (String id : ids) {
            // Only the first ten guilds after sorting are printed.
            if (rank > 10) break;
            String base = "guilds." + id;
            p.sendMessage("§e#" + (rank++) + " §f" + data.getString(base + ".name") + " §7[" + data.getString(base + ".tag") + "] §8- §aNível " + data.getInt(base + ".level", 1) + " §7| XP " + data.getLong(base + ".xp", 0L));
        }
        if (ids.isEmpty()) p.sendMessage("§7Ainda não existem guildas.");
    }

    private boolean requireLeader(Player p) {
        String id = guildOf(p.getUniqueId());
        if (id == null || !isLeader(p.getUniqueId(), id)) { p.sendMessage("§cSomente o líder pode fazer isso."); return false; }
        return true;
    }

    private boolean requireLeaderOrOfficer(Player p) {
        String id = guildOf(p.getUniqueId());
        if (id != null && (isLeader(p.getUniqueId(), id) || data.getStringList("guilds." + id + ".officers").contains(p.getUniqueId().toString()))) return true;
        p.sendMessage("§cVocê não tem permissão na guilda.");
        return false;
    }

    /**
     * An owner missing from the file reads as "", which matches no UUID string, so such a guild
     * has no leader.
     */
    private boolean isLeader(UUID uuid, String id) { return data.getString("guilds." + id + ".owner", "").equals(uuid.toString()); }
    private boolean isLeaderOfOwnGuild(Player p) { String id = guildOf(p.getUniqueId()); return id != null && isLeader(p.getUniqueId(), id); }

    private String guildOf(UUID uuid) {
        // The scan goes through guilds in key order and returns the first guild whose member list
        // holds the UUID, or null.
        for (String id : guildIds()) if (data.getStringList("guilds." + id + ".members").contains(uuid.toString())) return id;
        return null;
    }

    /**
     * A fresh list is returned every time, so showRanking can sort it without touching the
     * configuration.
     */
    private List<String> guildIds() { ConfigurationSection section = data.getConfigurationSection("guilds"); return section == null ? new ArrayList<>() : new ArrayList<>(section.getKeys(false)); }

    private void notifyGuild(String id, String msg) {
        for (String member : data.getStringList("guilds." + id + ".members")) {
            // Only members who are online receive the message, and that includes the player who
            // caused it.
            Player online = Bukkit.getPlayer(UUID.fromString(member));
            if (online != null) online.sendMessage(msg);
        }
    }

    private ItemStack item(Material material, String name, String... lore) {
        ItemStack i = new ItemStack(material);
        ItemMeta m = i.getItemMeta();
        // Items without meta, such as air, come back without a name or lore.
        if (m != null) { m.setDisplayName(name); m.setLore(Arrays.asList(lore)); i.setItemMeta(m); }
        return i;
    }

    /**
     * A failed write is only logged; the change stays in memory and is written again by the next
     * successful save.
     */
    private void save() { try { data.save(file); } catch (IOException e) { plugin.getLogger().severe("Falha ao salvar guildas.yml: " + e.getMessage()); } }
}
