/*
 * Gates a joining player behind a skull CAPTCHA and then a password typed in chat before they can
 * move or take damage. begin resets the player's state, freezes them and opens the CAPTCHA menu,
 * whose answers come back through markCaptchaPassed or onCaptchaWrong. /login and /registrar call
 * startLoginInput or startRegistrationInput, which set an input mode that handleChatInput consumes
 * once and routes to login or register, and both call complete on success. Almost every step
 * re-arms a per-player inactivity task that kicks the player if they are still unauthenticated
 * when it fires, and passwords are kept as salted PBKDF2 hashes in the player's profile.
 */
package com.rallemex.rpg.system;

import com.rallemex.rpg.ChkRpgPlugin;
import com.rallemex.rpg.data.PlayerProfile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class AuthService {
    private final ChkRpgPlugin plugin;
    /**
     * Players who finished login or registration; refreshTimeout returns early for anyone in this
     * set, so it also stops the kick timer from being re-armed.
     */
    private final Set<UUID> authenticated = ConcurrentHashMap.newKeySet();
    /**
     * Only meaningful before authentication: complete and begin clear it, so each new session must
     * pass the CAPTCHA again.
     */
    private final Set<UUID> captchaPassed = ConcurrentHashMap.newKeySet();
    /**
     * Wrong-password count per player, set to 0 by begin and kept across re-prompts until
     * complete, begin or remove resets it.
     */
    private final Map<UUID, Integer> passwordAttempts = new HashMap<>();
    private final Map<UUID, Integer> captchaAttempts = new HashMap<>();
    /**
     * Holds "register" or "login"; while a player has an entry, their next chat message is read as
     * credentials instead of chat.
     */
    private final ConcurrentHashMap<UUID, String> inputModes = new ConcurrentHashMap<>();
    /**
     * At most one pending kick task per player, because refreshTimeout cancels the old task before
     * storing a new one.
     */
    private final Map<UUID, BukkitTask> inactivityTasks = new HashMap<>();

    private final SecureRandom random = new SecureRandom();

    public AuthService(ChkRpgPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isAuthenticated(UUID playerId) {
        return authenticated.contains(playerId);
    }

    public boolean hasPassedCaptcha(UUID playerId) {
        return captchaPassed.contains(playerId);
    }

    public void markCaptchaPassed(UUID playerId) {
        captchaPassed.add(playerId);
        Player player = Bukkit.getPlayer(playerId);
        if (player != null) refreshTimeout(player);
    }


    public boolean isAwaitingInput(UUID playerId) {
        return inputModes.containsKey(playerId);
    }

    /**
     * Any activity restarts the full countdown. Example: auth.timeout-seconds of 60 gives 1200
     * ticks, and a value of 0 or less is clamped to 1 second (20 ticks).
     */
    public void refreshTimeout(Player player) {
        UUID id = player.getUniqueId();
        if (isAuthenticated(id)) return;

        BukkitTask previous = inactivityTasks.remove(id);
        if (previous != null) previous.cancel();

        int timeout = Math.max(1, plugin.getConfig().getInt("auth.timeout-seconds", 60));
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The task drops its own entry first, so a later cancelTimeout does not cancel a task
            // that has already run.
            inactivityTasks.remove(id);
            if (player.isOnline() && !isAuthenticated(id)) {
                player.kickPlayer("§cVocê ficou 1 minuto sem concluir a autenticação.");
            }
        }, timeout * 20L);
        inactivityTasks.put(id, task);
    }

    private void cancelTimeout(UUID id) {
        BukkitTask task = inactivityTasks.remove(id);
        if (task != null) task.cancel();
    }

    /**
     * The timeout is refreshed before the checks, so even a rejected attempt counts as activity.
     */
    public void startRegistrationInput(Player player) {
        refreshTimeout(player);
        if (!hasPassedCaptcha(player.getUniqueId())) {
            player.sendMessage("§cResolva o CAPTCHA primeiro.");
            return;
        }
        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        if (profile.isRegistered()) {
            player.sendMessage("§cConta já registrada. Use /login.");
            return;
        }
        inputModes.put(player.getUniqueId(), "register");
        player.sendMessage("§eDigite no chat, em uma única mensagem: §fSENHA CONFIRMAR_SENHA");
        player.sendMessage("§7A mensagem será interceptada e não aparecerá no chat público. Não use a mesma senha de outros serviços.");
    }

    public void startLoginInput(Player player) {
        refreshTimeout(player);
        if (!hasPassedCaptcha(player.getUniqueId())) {
            player.sendMessage("§cResolva o CAPTCHA primeiro.");
            return;
        }
        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        if (!profile.isRegistered()) {
            player.sendMessage("§eVocê ainda não tem conta. Use /registrar.");
            return;
        }
        inputModes.put(player.getUniqueId(), "login");
        player.sendMessage("§eDigite sua senha em uma mensagem no chat. A mensagem será interceptada e ocultada.");
    }

    /**
     * The mode is removed before anything else, so each prompt accepts exactly one message; every
     * error path calls a start method again to re-prompt. Messages over 128 characters are
     * rejected before parsing. For registration, "abc123 abc123" splits into two parts on
     * whitespace, so a password cannot contain spaces. For login, the whole trimmed message is the
     * password, so inner spaces are kept.
     */
    public void handleChatInput(Player player, String message) {
        refreshTimeout(player);
        String mode = inputModes.remove(player.getUniqueId());
        if (mode == null) return;
        if (message.length() > 128) {
            player.sendMessage("§cEntrada muito longa. Tente novamente.");
            if (mode.equals("register")) startRegistrationInput(player);
            else startLoginInput(player);
            return;
        }
        if (mode.equals("register")) {
            String[] parts = message.trim().split("\\s+");
            if (parts.length != 2) {
                player.sendMessage("§cEnvie duas partes: SENHA CONFIRMAR_SENHA.");
                startRegistrationInput(player);
                return;
            }
            register(player, parts[0], parts[1]);
        } else {
            login(player, message.trim());
        }
    }

    /**
     * Runs on each fresh session and on logout. The counters are set to 0 rather than removed, so
     * merge in onCaptchaWrong and login starts counting from a known value.
     */
    public void begin(Player player) {
        UUID id = player.getUniqueId();
        authenticated.remove(id);
        captchaPassed.remove(id);
        inputModes.remove(id);
        passwordAttempts.put(id, 0);
        captchaAttempts.put(id, 0);

        plugin.getLobbyService().sendToMainWorld(player);
        player.setInvulnerable(true);
        freeze(player, true);

        // The menu opens 10 ticks later, and only if the player is still online and not
        // authenticated by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && !isAuthenticated(id)) plugin.getCaptchaMenu().open(player);
        }, 10L);
        refreshTimeout(player);
    }

    /**
     * Example with auth.captcha-attempts at 4: the third wrong click gives tries 3 and reports 1
     * attempt left, and the fourth kicks. If the counter is missing, merge starts it at 1.
     */
    public void onCaptchaWrong(Player player) {
        refreshTimeout(player);
        int tries = captchaAttempts.merge(player.getUniqueId(), 1, Integer::sum);
        int max = plugin.getConfig().getInt("auth.captcha-attempts", 4);
        if (tries >= max) {
            player.kickPlayer("§cMuitas tentativas de CAPTCHA.");
        } else {
            player.sendMessage("§cResposta incorreta. Tente novamente (" + (max - tries) + " tentativa(s)).");
            plugin.getCaptchaMenu().open(player);
        }
    }

    /**
     * The player is added to authenticated before the timer is cancelled, so any later
     * refreshTimeout call returns without arming a new kick.
     */
    public void complete(Player player) {
        UUID id = player.getUniqueId();
        authenticated.add(id);
        cancelTimeout(id);
        captchaPassed.remove(id);
        passwordAttempts.remove(id);
        captchaAttempts.remove(id);
        inputModes.remove(id);
        freeze(player, false);
        player.setInvulnerable(false);
        player.sendMessage("§aAutenticação concluída! Bem-vindo ao CHK RPG.");
        player.sendMessage("§7Você continua no mundo principal. Use /spawn para ir ao lobby.");

        // Keeps the vanilla Minecraft experience at zero.
        player.setLevel(0);
        player.setExp(0.0f);
        player.setTotalExperience(0);

        // Runs last, after the vanilla experience reset and the unfreeze.
        plugin.applyClassAndRaceStats(player);
    }

    /**
     * begin clears these sets again and then sends the player through the whole CAPTCHA and login
     * flow from the start.
     */
    public void logout(Player player) {
        authenticated.remove(player.getUniqueId());
        captchaPassed.remove(player.getUniqueId());
        begin(player);
    }

    /**
     * Clears every per-player entry and cancels the kick task, so no state or scheduled kick
     * remains for this player.
     */
    public void remove(Player player) {
        UUID id = player.getUniqueId();
        authenticated.remove(id);
        cancelTimeout(id);
        captchaPassed.remove(id);
        player.setInvulnerable(false);
        freeze(player, false);
        passwordAttempts.remove(id);
        captchaAttempts.remove(id);
        inputModes.remove(id);
    }

    /**
     * Unfreezing restores 0.2 walk speed and 0.1 fly speed. Flight permission is turned off only
     * when freezing and is not restored when unfreezing.
     */
    public void freeze(Player player, boolean value) {
        player.setWalkSpeed(value ? 0.0f : 0.2f);
        player.setFlySpeed(value ? 0.0f : 0.1f);
        if (value) {
            player.setSprinting(false);
            player.setFlying(false);
            player.setAllowFlight(false);
        }
    }

    /**
     * Checks run in order: CAPTCHA, minimum length (default 6, checked on the password only),
     * exact match with the confirmation, then whether the profile is already registered. A fresh
     * 16-byte salt is stored as Base64 next to the hash, and the profile is saved before complete
     * unlocks the player.
     */
    public boolean register(Player player, String password, String confirmation) {
        if (!hasPassedCaptcha(player.getUniqueId())) {
            player.sendMessage("§cResolva o CAPTCHA antes de registrar.");
            return false;
        }
        int min = plugin.getConfig().getInt("auth.password-min-length", 6);
        if (password.length() < min) {
            player.sendMessage("§cA senha precisa ter pelo menos " + min + " caracteres.");
            return false;
        }
        if (!password.equals(confirmation)) {
            player.sendMessage("§cAs senhas não são iguais.");
            return false;
        }
        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        if (profile.isRegistered()) {
            player.sendMessage("§cSua conta já está registrada. Use /login e digite a senha na mensagem solicitada.");
            return false;
        }
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        profile.passwordSalt = Base64.getEncoder().encodeToString(salt);
        profile.passwordHash = hash(password, salt);
        plugin.getDataManager().save(profile);
        complete(player);
        return true;
    }

    /**
     * The stored Base64 salt is decoded and the typed password is hashed again for comparison.
     * Example with auth.max-password-attempts at 5: wrong tries 1 to 4 re-prompt and report 4 down
     * to 1 attempts left, and the fifth kicks.
     */
    public boolean login(Player player, String password) {
        if (!hasPassedCaptcha(player.getUniqueId())) {
            player.sendMessage("§cResolva o CAPTCHA antes de fazer login.");
            return false;
        }
        PlayerProfile profile = plugin.getDataManager().get(player.getUniqueId(), player.getName());
        if (!profile.isRegistered()) {
            player.sendMessage("§eVocê ainda não tem conta. Use /registrar e informe senha e confirmação na mensagem solicitada.");
            return false;
        }
        String calculated = hash(password, Base64.getDecoder().decode(profile.passwordSalt));
        if (!constantTimeEquals(calculated, profile.passwordHash)) {
            int tries = passwordAttempts.merge(player.getUniqueId(), 1, Integer::sum);
            int max = plugin.getConfig().getInt("auth.max-password-attempts", 5);
            if (tries >= max) {
                player.kickPlayer("§cMuitas tentativas de senha incorreta.");
            } else {
                player.sendMessage("§cSenha incorreta. Tentativas restantes: " + (max - tries));
                startLoginInput(player);
            }
            return false;
        }
        complete(player);
        return true;
    }

    /**
     * PBKDF2 with HMAC-SHA256, 120000 iterations and a 256-bit key gives 32 bytes, which is 44
     * Base64 characters. Changing the iterations or key length would make existing stored hashes
     * stop matching. Any checked exception is rethrown as IllegalStateException.
     */
    private String hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 120_000, 256);
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            return Base64.getEncoder().encodeToString(encoded);
        } catch (Exception ex) {
            throw new IllegalStateException("Falha ao proteger senha", ex);
        }
    }

    /**
     * MessageDigest.isEqual compares the bytes in time that does not depend on where they first
     * differ. A null on either side, such as a profile with no hash, returns false.
     */
    private boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
