/*
 * Stand-in for a Spigot 1.21.1 server, not the real thing: enough of a server to load CHK RPG and
 * let a user act as players. The server folder holds plugins/<name>/ (the plug-in's data folder)
 * and the folders of two flat worlds, "world" (the main world) and "world_nether". The plug-in is
 * loaded from plugin.yml on the class path. Players join by name with the UUID an offline-mode
 * server gives that name, and the names stay known in usercache.yml; operators hold every
 * permission. Time moves only in ticks this server runs. run(line) acts out one console line (see
 * Console) and is what the tests drive too.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer extends Server {
    private final File root;
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private JavaPlugin plugin;

    /** The console as a command sender: it holds every permission. */
    public final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { show("CONSOLE", message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    public StandInServer(File root, boolean echo) {
        super(echo);
        this.root = root;
        Bukkit.setServer(this);
        YamlConfiguration cache = YamlConfiguration.loadConfiguration(new File(root, "usercache.yml"));
        for (String id : cache.getKeys(false)) knownNames.put(UUID.fromString(id), cache.getString(id));
        createWorld(new WorldCreator("world"));
        createWorld(new WorldCreator("world_nether").environment(World.Environment.NETHER));
        enable();
    }

    @Override
    protected File worldContainer() { return root; }

    public JavaPlugin plugin() { return plugin; }

    /** As a server loads a plug-in: plugin.yml, a new instance of its main class, its commands, onEnable. */
    @SuppressWarnings("unchecked")
    private void enable() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/plugin.yml")) {
            Map<String, Object> description = new Yaml().load(in);
            String name = (String) description.get("name");
            commands.clear();
            ((Map<String, Map<String, Object>>) description.get("commands")).forEach((command, spec) ->
                    commands.put(command, new Command(command, String.valueOf(spec == null ? "/<command>" : spec.getOrDefault("usage", "/<command>")))));
            plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(root, "plugins/" + name), commands);
            show("host", "enabling " + name);
            plugin.onEnable();
        } catch (Exception ex) { error("onEnable", ex); }
    }

    private void disable() {
        try { plugin.onDisable(); } catch (RuntimeException ex) { error("onDisable", ex); }
        getScheduler().cancelTasks();
        getPluginManager().clear();
    }

    public void reload() {
        disable();
        enable();
    }

    /** As a real server stops: the plug-in is disabled first, then players are let go and worlds saved. */
    public void stop() {
        disable();
        players.clear();
        getWorlds().forEach(World::save);
        show("host", "stopped");
    }

    public Player join(String name) {
        Player online = getPlayerExact(name);
        if (online != null) return online;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, id, getWorlds().get(0).getSpawnLocation());
        player.setOp(ops.contains(name.toLowerCase(Locale.ROOT)));
        players.put(id, player);
        knownNames.put(id, name);
        saveUserCache();
        show("host", name + " joined");
        getPluginManager().callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Names of every player who ever joined, kept as a real server keeps them. */
    private void saveUserCache() {
        // A real server keeps this name cache as usercache.json, not as YAML.
        YamlConfiguration cache = new YamlConfiguration();
        knownNames.forEach((id, name) -> cache.set(id.toString(), name));
        try { cache.save(new File(root, "usercache.yml")); } catch (IOException ex) { error("usercache", ex); }
    }

    public void op(String name) {
        // Operators are kept only in memory here, in this set, so they last only as long as this
        // server object; a real server writes them to ops.json.
        ops.add(name.toLowerCase(Locale.ROOT));
        Player online = getPlayerExact(name);
        if (online != null) online.setOp(true);
        show("host", name + " is an operator");
    }

    /** A command typed by a player, without its slash. */
    public void command(Player player, String line) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, "/" + line);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(command.getUsage().replace("<command>", words[0]));
            }
        } catch (RuntimeException ex) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            error("/" + words[0], ex);
        }
    }

    public void chat(Player player, String text) {
        // The chat event is fired on the calling thread here, while a real server fires it
        // asynchronously for a player's chat. The line shown is always the original text sent to
        // every online player, so a handler that changes the message, format or recipients has no
        // effect here, unlike on a real server.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) for (Player p : getOnlinePlayers()) p.show("<" + player.getName() + "> " + text);
    }

    /** A click on a raw slot of the open menu; unless cancelled, an item in the top part goes to the player. */
    public void click(Player player, int raw) {
        InventoryView view = player.getOpenInventory();
        if (view == null) { show("host", player.getName() + " has no menu open"); return; }
        Inventory top = view.getTopInventory();
        Inventory clicked = raw < top.getSize() ? top : view.getBottomInventory();
        int slot = raw < top.getSize() ? raw : raw - top.getSize();
        if (raw < 0 || slot >= clicked.getSize()) { show("host", "no slot " + raw); return; }
        ItemStack item = clicked.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(view, player, raw, clicked, item);
        getPluginManager().callEvent(event);
        // A real server moves a clicked item onto the cursor, not straight into the player's
        // inventory. Here an uncancelled click in the top part puts it in the inventory at once,
        // and only if the same menu is still open after the handlers ran.
        if (!event.isCancelled() && item != null && clicked == top && player.getOpenInventory() == view) {
            top.setItem(slot, null);
            player.getInventory().addItem(item);
            show("host", player.getName() + " took " + item);
        }
    }

    public void hold(Player player, int slot) {
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(player, player.getInventory().getHeldItemSlot(), slot);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.getInventory().setHeldItemSlot(slot);
    }

    public void use(Player player) {
        getPluginManager().callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, player.getInventory().getItemInMainHand()));
    }

    /** Throws the held stack out; cancelled, it goes back to its slot. */
    public void drop(Player player) {
        int slot = player.getInventory().getHeldItemSlot();
        ItemStack stack = player.getInventory().getItem(slot);
        if (stack == null) { show("host", player.getName() + " holds nothing"); return; }
        player.getInventory().setItem(slot, null);
        Item item = new Item(player.getEyeLocation(), stack);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, item);
        getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            player.getInventory().setItem(slot, stack);
        } else show("host", player.getName() + " dropped " + item);
    }

    public void swap(Player player) { getPluginManager().callEvent(new PlayerSwapHandItemsEvent(player)); }

    public void sprint(Player player, boolean on) {
        PlayerToggleSprintEvent event = new PlayerToggleSprintEvent(player, on);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.setSprinting(on);
    }

    public void move(Player player, double x, double y, double z) {
        Location from = player.getLocation();
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch()));
        getPluginManager().callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) player.teleport(event.getTo());
    }

    public LivingEntity spawn(EntityType type, Location at, CreatureSpawnEvent.SpawnReason reason) {
        LivingEntity mob = at.getWorld().spawn(at, type, reason);
        show("host", "spawned " + mob + " at " + mob.getLocation() + (mob.isValid() ? "" : " (removed)"));
        return mob;
    }

    /** A melee blow, by default with the player's attack damage. */
    public void hit(Player player, LivingEntity target, Double damage) {
        double before = target.getHealth();
        target.damage(damage != null ? damage : player.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getValue(), player);
        show("host", player.getName() + " hit " + target + " (was " + before + ")");
    }

    /** An arrow of the player's hits the target. */
    public void shoot(Player player, LivingEntity target, Double damage) {
        Projectile arrow = new Projectile(EntityType.ARROW, player.getEyeLocation());
        arrow.setShooter(player);
        double before = target.getHealth();
        // The default of 6.0 is fixed here; on a real server an arrow's damage depends on how fast
        // it flies.
        target.damage(damage != null ? damage : 6.0, arrow);
        arrow.remove();
        show("host", player.getName() + " shot " + target + " (was " + before + ")");
    }

    public void sleep(Player player) {
        // The bed result is always OK here and no bed is needed; a real server fires this event
        // with the outcome of its own checks, such as the time of day or monsters nearby.
        PlayerBedEnterEvent event = new PlayerBedEnterEvent(player, PlayerBedEnterEvent.BedEnterResult.OK);
        getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.setSleeping(true);
        show("host", player.getName() + (player.isSleeping() ? " sleeps" : " could not sleep"));
    }

    /** A dead player comes back at the main world's spawn unless a handler picks another place. */
    public void respawn(Player player) {
        if (!player.isDead()) { show("host", player.getName() + " is not dead"); return; }
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, getWorlds().get(0).getSpawnLocation());
        getPluginManager().callEvent(event);
        player.respawn(event.getRespawnLocation());
        show("host", player.getName() + " respawned at " + player.getLocation());
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            getScheduler().tick();
            for (World w : getWorlds()) w.setTime(w.getTime() + 1);
            for (Entity e : List.copyOf(entities)) if (e.isValid()) e.tick();
        }
    }

    public void info(Player p) {
        StringBuilder inv = new StringBuilder();
        for (int i = 0; i < p.getInventory().getSize(); i++) if (p.getInventory().getItem(i) != null) inv.append(' ').append(i).append('=').append(p.getInventory().getItem(i));
        show("host", p + " at " + p.getLocation() + String.format(Locale.ROOT, " yaw %.0f pitch %.0f", p.getLocation().getYaw(), p.getLocation().getPitch())
                + " | walk " + p.getWalkSpeed() + " fly " + p.getFlySpeed() + " | invulnerable " + p.isInvulnerable() + " | sprinting " + p.isSprinting()
                + " | sleeping " + p.isSleeping() + " | dead " + p.isDead() + " | op " + p.isOp() + " | level " + p.getLevel() + " | velocity " + p.getVelocity()
                + " | effects " + p.getActivePotionEffects() + " | held " + p.getInventory().getHeldItemSlot() + " | inventory" + inv
                + " | bossbars" + String.join("", bossBars.stream().filter(b -> b.getPlayers().contains(p)).map(b -> String.format(Locale.ROOT, " '%s' %.2f", ChatColor.stripColor(b.getTitle()), b.getProgress())).toList()));
    }

    /**
     * Acts out one console line, then runs one tick ("tick N" runs N instead, "stop" none).
     */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w[1]);
                case "quit" -> quit(player(w[1]));
                case "op" -> op(w[1]);
                case "console" -> dispatch(console, line.trim().substring(8));
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "hold" -> hold(player(w[1]), Integer.parseInt(w[2]));
                case "use" -> use(player(w[1]));
                case "drop" -> drop(player(w[1]));
                case "swap" -> swap(player(w[1]));
                case "sprint" -> sprint(player(w[1]), w[2].equals("on"));
                case "move" -> move(player(w[1]), num(w[2]), num(w[3]), num(w[4]));
                case "tp" -> player(w[1]).teleport(new Location(world(w[2]), num(w[3]), num(w[4]), num(w[5]), w.length > 6 ? (float) num(w[6]) : 0f, w.length > 7 ? (float) num(w[7]) : 0f));
                case "look" -> {
                    Location at = player(w[1]).getLocation();
                    at.setYaw((float) num(w[2]));
                    at.setPitch((float) num(w[3]));
                    player(w[1]).teleport(at);
                }
                case "spawn" -> spawn(EntityType.valueOf(w[1].toUpperCase(Locale.ROOT)), new Location(world(w.length > 6 ? w[6] : "world"), num(w[2]), num(w[3]), num(w[4])),
                        CreatureSpawnEvent.SpawnReason.valueOf(w.length > 5 ? w[5].toUpperCase(Locale.ROOT) : "NATURAL"));
                case "hit" -> hit(player(w[1]), living(w[2]), w.length > 3 ? num(w[3]) : null);
                case "shoot" -> shoot(player(w[1]), living(w[2]), w.length > 3 ? num(w[3]) : null);
                case "kill" -> living(w[1]).die(w.length > 2 ? player(w[2]) : null);
                case "sleep" -> sleep(player(w[1]));
                case "wake" -> player(w[1]).wakeup(true);
                case "respawn" -> respawn(player(w[1]));
                case "tick" -> { tick(w.length > 1 ? Integer.parseInt(w[1]) : 1); return; }
                case "reload" -> reload();
                case "entities" -> entities.forEach(e -> show("host", e + " at " + e.getLocation()));
                case "info" -> info(player(w[1]));
                case "stop" -> { stop(); return; }
                default -> {
                    Player p = player(w[0]);
                    String text = line.trim().substring(w[0].length()).trim();
                    if (text.startsWith("/")) command(p, text.substring(1));
                    else chat(p, text);
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
            show("host", "cannot do \"" + line.trim() + "\": " + ex.getMessage());
        }
        tick(1);
    }

    private Player player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private World world(String name) {
        World world = getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    /** A target by entity number, or an online player by name. */
    private LivingEntity living(String target) {
        if (getPlayerExact(target) != null) return getPlayerExact(target);
        for (Entity e : entities) if (String.valueOf(e.getEntityId()).equals(target.replace("#", "")) && e instanceof LivingEntity living) return living;
        throw new IllegalArgumentException("no living entity " + target);
    }

    private static double num(String text) { return Double.parseDouble(text); }
}
