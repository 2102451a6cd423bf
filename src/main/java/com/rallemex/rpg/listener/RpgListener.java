/*
 * Listens to Bukkit server events, gates every player action behind the auth service until they
 * are authenticated, and hands approved events to the plugin's other services. Join starts the
 * CAPTCHA and login flow, or completes it at once when "auth.enabled" is false. Chat, commands,
 * movement, inventories, interaction, items, hunger and damage are cancelled while the player is
 * unauthenticated. The CAPTCHA menu is the one inventory left usable during that time. After
 * login, the same handlers route GUI clicks, spell items, dashes, stamina, class damage bonuses,
 * guild PvP blocking, death stats, sleep skipping and respawn placement.
 */
package com.rallemex.rpg.listener;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;
import com.rallemex.rpg.system.ClassManager;
import com.rallemex.rpg.system.GuildService;
import com.rallemex.rpg.system.MagicService;
import com.rallemex.rpg.system.MissionService;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class RpgListener implements Listener {
    private final ChkRpgPlugin plugin;
    /**
     * Maps a sleeping player's UUID to the scheduler task id of their pending night-skip, so a
     * later bed enter or bed leave can cancel it. It is touched only from event handlers and sync
     * tasks, so a plain HashMap is used.
     */
    private final Map<UUID, Integer> sleepTasks = new HashMap<>();

    public RpgListener(ChkRpgPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        var player = event.getPlayer();
        // Loads or fetches the profile with the same get call the other handlers use, before any
        // auth decision is made.
        plugin.getDataManager().get(player.getUniqueId(), player.getName());
        // With auth disabled, the CAPTCHA is marked passed before complete is called, and begin is
        // never reached.
        if (!plugin.getConfig().getBoolean("auth.enabled", true)) {
            plugin.getAuthService().markCaptchaPassed(player.getUniqueId());
            plugin.getAuthService().complete(player);
            return;
        }
        plugin.getAuthService().begin(player);

        player.sendMessage("§6CHK RPG §7| §fVerificação obrigatória antes de entrar.");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        var player = event.getPlayer();
        // Persists the profile before the dungeon, auth and CAPTCHA state for this player is
        // dropped.
        plugin.getDataManager().save(plugin.getDataManager().get(player.getUniqueId(), player.getName()));
        plugin.getDungeonService().onPlayerQuit(player);
        plugin.getAuthService().remove(player);
        plugin.getCaptchaMenu().remove(player.getUniqueId());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onAuthChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            return;
        }
        // Chat from an unauthenticated player is always cancelled, so a typed password or answer
        // never reaches other players.
        event.setCancelled(true);
        if (!plugin.getAuthService().isAwaitingInput(player.getUniqueId())) {
            return;
        }

        String message = event.getMessage();
        // This event can fire off the main thread, so the message is copied first and handled in a
        // server-thread task. The task skips players who logged out before it ran.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) {
                plugin.getAuthService().handleChatInput(player, message);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            return;
        }
        // Only the first word is compared, lowercased, so "/LOGIN abc" becomes "/login" and is
        // allowed.
        String command = event.getMessage().toLowerCase().split(" ")[0];

        // These four commands are the only ones an unauthenticated player can run. Anything else
        // is cancelled with a hint.
        if (command.equals("/login") || command.equals("/registrar") || command.equals("/captcha")
                || command.equals("/logout")) {
            return;
        }
        event.setCancelled(true);
        player.sendMessage("§cFaça a verificação e autenticação primeiro: CAPTCHA → /registrar ou /login.");
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            return;
        }
        // Teleports are also move events. Letting them through keeps server-side teleports working
        // during auth, while walking is held back.
        if (event instanceof PlayerTeleportEvent) {
            return;
        }
        if (event.getTo() == null) {
            return;
        }
        // Only a change of block coordinates is reverted, so the player can still turn their head
        // and move inside the same block.
        if (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockY() != event.getTo().getBlockY()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            event.setTo(event.getFrom());
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        String title = event.getView().getTitle();
        // The CAPTCHA menu is checked before the auth gate, because unauthenticated players must
        // be able to click it. Clicks are cancelled, and only slots inside the top inventory reach
        // the menu.
        if (plugin.getCaptchaMenu().isCaptchaInventory(title)) {
            event.setCancelled(true);
            if (event.getClickedInventory() == event.getView().getTopInventory()
                    && event.getRawSlot() < event.getView().getTopInventory().getSize()) {
                plugin.getCaptchaMenu().click(player, event.getRawSlot());
            }
            return;
        }
        // Every other inventory click is blocked until the player is authenticated.
        if (!plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        // Each known GUI title cancels the click so items can't be taken. Only clicks in the top
        // inventory are forwarded, with the raw slot as the index.
        if (title.equals(MissionService.MENU_TITLE)) {
            event.setCancelled(true);
            if (event.getClickedInventory() == event.getView().getTopInventory()) {
                plugin.getMissionService().click(player, event.getRawSlot());
            }
            return;
        }
        if (title.equals(GuildService.MAIN_TITLE) || title.equals(GuildService.SEARCH_TITLE)
                || title.equals(GuildService.MY_TITLE) || title.equals(GuildService.EDIT_TITLE)) {
            event.setCancelled(true);
            if (event.getClickedInventory() == event.getView().getTopInventory()) {
                plugin.getGuildService().handleClick(player, title, event.getRawSlot(), event.getCurrentItem());
            }
            return;
        }
        if (ClassManager.MENU_TITLE.equals(title)) {
            event.setCancelled(true);
            ItemStack item = event.getCurrentItem();
            if (item == null || !item.hasItemMeta()) {
                return;
            }
            // The button's action is read from the GUI key in the item's persistent data. For
            // example, "class:guerreiro" minus its 6-character prefix passes "guerreiro" to
            // choose.
            String action = item.getItemMeta().getPersistentDataContainer().get(plugin.getGuiKey(), PersistentDataType.STRING);
            if (action != null && action.startsWith("class:")) {
                plugin.getClassManager().choose(player, action.substring(6));
                player.closeInventory();
            }
            return;
        }

        // Both the theme menu and any title starting with the spell prefix send the raw action
        // string to the magic service. Items with no action are ignored.
        if (MagicService.MAIN_TITLE.equals(title) || title.startsWith("§8Magias: ")) {
            event.setCancelled(true);
            ItemStack item = event.getCurrentItem();
            if (item == null || !item.hasItemMeta()) {
                return;
            }
            String action = item.getItemMeta().getPersistentDataContainer().get(plugin.getGuiKey(), PersistentDataType.STRING);
            if (action != null) {
                plugin.getMagicService().handleGuiClick(player, action);
            }
            return;
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player && !plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            return;
        }
        // An unauthenticated player may open only the CAPTCHA inventory. Any other open is
        // cancelled.
        if (plugin.getCaptchaMenu().isCaptchaInventory(event.getView().getTitle())) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        // Unauthenticated players have every interaction cancelled. After login, only right clicks
        // with a spell item are taken over, and that cancels the vanilla use.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack hand = event.getItem();
        if (plugin.getMagicService().isSpellItem(hand)) {
            event.setCancelled(true);
            plugin.getMagicService().useSpellItem(player, hand);
        }
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (!plugin.getAuthService().isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        // The hand swap is cancelled in both branches. For authenticated players it is turned into
        // a dash.
        event.setCancelled(true);
        plugin.getDashService().dash(player);
    }

    @EventHandler
    public void onHeldSlot(PlayerItemHeldEvent event) {
        if (!plugin.getAuthService().isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!plugin.getAuthService().isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (!plugin.getAuthService().isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.getAuthService().isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (!plugin.getAuthService().isAuthenticated(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        // A dropped spell item is still allowed to drop, and its entity is removed on the next
        // tick, so the stack leaves the player and is never left on the ground.
        if (plugin.getMagicService().isSpellItem(event.getItemDrop().getItemStack())) {
            Item dropped = event.getItemDrop();
            Bukkit.getScheduler().runTask(plugin, dropped::remove);
        }
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && !plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onFood(FoodLevelChangeEvent event) {
        // Unauthenticated players keep their hunger level and take no damage, since both events
        // are cancelled for them.
        if (event.getEntity() instanceof Player player && !plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && !plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onAttack(EntityDamageByEntityEvent event) {
        // Guild PvP blocking runs first, for every player-on-player melee hit, and sends the
        // attacker a message.
        if (event.getDamager() instanceof Player guildAttacker
                && event.getEntity() instanceof Player guildVictim
                && plugin.getGuildService().shouldBlockGuildDamage(guildAttacker, guildVictim)) {
            event.setCancelled(true);
            guildAttacker.sendMessage("§cO PvP entre membros desta guilda está desativado.");
            return;
        }
        // From here on only direct player attackers count. Projectile hits fall to onArrowDamage,
        // which handles the same event type.
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        if (!plugin.getAuthService().isAuthenticated(player.getUniqueId())) {
            event.setCancelled(true);
            return;
        }
        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        // Each melee hit costs stamina, read from config with a default of 2.0. With 1.5 stamina
        // and that cost, the hit is cancelled. With 5.0, the hit lands and 3.0 is left.
        double cost = plugin.getConfig().getDouble("stats.attack-stamina-cost", 2.0);
        if (profile.stamina < cost) {
            event.setCancelled(true);
            player.sendMessage("§cVocê está sem stamina para atacar.");
            return;
        }
        profile.stamina = Math.max(0, profile.stamina - cost);
        // Class multipliers apply to the event's current damage. For example, 10 damage becomes 12
        // for "guerreiro" and 11.5 for "assassino". The profile is saved after every successful
        // hit so the stamina change persists.
        if ("guerreiro".equals(profile.playerClass)) {
            event.setDamage(event.getDamage() * 1.20D);
        }
        if ("assassino".equals(profile.playerClass)) {
            event.setDamage(event.getDamage() * 1.15D);
        }
        plugin.getDataManager().save(profile);
    }

    @EventHandler
    public void onArrowDamage(EntityDamageByEntityEvent event) {
        // Handles hits from any projectile whose shooter is a player. The same guild PvP block
        // applies, with the message sent to the shooter.
        if (!(event.getDamager() instanceof Projectile projectile)) {
            return;
        }
        if (!(projectile.getShooter() instanceof Player archer)) {
            return;
        }
        if (event.getEntity() instanceof Player victim
                && plugin.getGuildService().shouldBlockGuildDamage(archer, victim)) {
            event.setCancelled(true);
            archer.sendMessage("§cO PvP entre membros desta guilda está desativado.");
            return;
        }
        PlayerProfile profile = plugin.getDataManager().get(archer.getUniqueId(), archer.getName());
        // Only "arqueiro" profiles get the projectile bonus, so 10 damage becomes 13.5. Nothing is
        // saved here, because the profile is not changed.
        if ("arqueiro".equals(profile.playerClass)) {
            event.setDamage(event.getDamage() * 1.35D);
        }
    }

    @EventHandler
    public void onSprint(PlayerToggleSprintEvent event) {
        // Only the start of sprinting is checked. Sprinting is refused when stamina is zero or
        // below.
        if (!event.isSprinting()) {
            return;
        }
        PlayerProfile profile = plugin.getDataManager().get(event.getPlayer().getUniqueId(), event.getPlayer().getName());
        if (profile.stamina <= 0) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cVocê está sem stamina.");
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Spawn control sees the event before mob leveling, and dungeon death handling runs before
        // spawn control's death bookkeeping.
        plugin.getSpawnControl().onCreatureSpawn(event);
        plugin.getMobLevelService().onSpawn(event);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        plugin.getDungeonService().onEntityDeath(event.getEntity());
        plugin.getSpawnControl().onMobDeath(event);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Spell items are stripped both from the drop list and from every slot of the dead
        // player's inventory, so they neither drop nor carry over.
        event.getDrops().removeIf(plugin.getMagicService()::isSpellItem);
        Player victim = event.getEntity();
        for (int i = 0; i < victim.getInventory().getSize(); i++) {
            if (plugin.getMagicService().isSpellItem(victim.getInventory().getItem(i))) {
                victim.getInventory().setItem(i, null);
            }
        }
        // All experience is wiped on death: none is dropped, and the new level and totals are set
        // to zero with keepLevel off.
        event.setDroppedExp(0);
        event.setNewExp(0);
        event.setNewLevel(0);
        event.setNewTotalExp(0);
        event.setKeepLevel(false);

        plugin.getDungeonService().onPlayerDeath(victim);
        PlayerProfile profile = plugin.getDataManager().get(victim.getUniqueId(), victim.getName());
        profile.deaths++;
        // When another player got the kill, the killer's pvpWins and the victim's pvpDeaths go up
        // and the killer is saved. The victim's deaths always rise by one and their profile is
        // always saved.
        if (victim.getKiller() != null) {
            PlayerProfile killer = plugin.getDataManager().get(victim.getKiller().getUniqueId(), victim.getKiller().getName());
            killer.pvpWins++;
            profile.pvpDeaths++;
            plugin.getDataManager().save(killer);
        }
        plugin.getDataManager().save(profile);
    }

    @EventHandler
    public void onBedEnter(PlayerBedEnterEvent event) {
        if (event.getBedEnterResult() != PlayerBedEnterEvent.BedEnterResult.OK) {
            return;
        }
        Player sleeper = event.getPlayer();
        World world = sleeper.getWorld();
        UUID id = sleeper.getUniqueId();
        // Entering a bed again replaces any pending task for this player instead of stacking a
        // second one.
        Integer previous = sleepTasks.remove(id);
        if (previous != null) {
            Bukkit.getScheduler().cancelTask(previous);
        }
        // The task runs after 20 * 60 = 1200 ticks. It removes its own map entry, then acts only
        // if the player is still online, asleep and in the world captured at bed entry.
        int task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            sleepTasks.remove(id);
            if (!sleeper.isOnline() || !sleeper.isSleeping() || sleeper.getWorld() != world) {
                return;
            }
            // Sets the world time to 1000 and clears rain and thunder. Every player asleep in that
            // world is woken, and everyone there is told the night passed.
            world.setTime(1000L);
            world.setStorm(false);
            world.setThundering(false);
            for (var player : world.getPlayers()) {
                if (player.isSleeping()) {
                    player.wakeup(false);
                }
            }
            world.getPlayers().forEach(player -> player.sendMessage("§eA noite passou: um jogador dormiu por 1 minuto."));
        }, 20L * 60L).getTaskId();
        sleepTasks.put(id, task);
    }

    @EventHandler
    public void onBedLeave(PlayerBedLeaveEvent event) {
        // Leaving the bed early cancels the pending skip, so the 1200-tick timer restarts from
        // zero on the next bed enter.
        Integer task = sleepTasks.remove(event.getPlayer().getUniqueId());
        if (task != null) {
            Bukkit.getScheduler().cancelTask(task);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // A pending dungeon death return takes priority. Otherwise the lobby service's spawn for
        // the respawn world is used, and the default location stays when both are null.
        Location dungeonReturn = plugin.getDungeonService().consumePendingDeathReturn(player.getUniqueId());
        Location custom = dungeonReturn != null ? dungeonReturn : plugin.getLobbyService().getWorldSpawn(event.getRespawnLocation().getWorld());
        if (custom != null) {
            event.setRespawnLocation(custom);
        }
        // The progress reset waits one tick so it runs after the respawn has finished. It is
        // skipped if the player logged out in between.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            plugin.resetProgressOnRespawn(player);
        }, 1L);
    }
}
