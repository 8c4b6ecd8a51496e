/*
 * The server side of the Anternet account channel: creating an account, logging in with a
 * password or Face ID, logging out, changing the password and the hint, and linking, unlinking
 * and checking Face ID. Every request gets one AnternetAccountResultPayload back with a result
 * code below. Sessions are kept per player, tied to the server they began on, and end when the
 * player logs out or leaves; signing in fires ComputerAccountLoginEvents. Wrong passwords count
 * per account: from the third in a row, checks of that account's password are refused for 1, 2,
 * 4, 8 and then 10 seconds, and a right password or ten quiet minutes clear the count. Each player
 * may also send only a burst of 20 password or sign-in requests, then one a second.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.content.computer.ComputerAccountLoginEvents;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class AnternetAccountHandler {
    // Actions of AnternetAccountPayload, shared with AnternetAccountNetworking.
    public static final int LOGIN = 1;
    public static final int CREATE = 2;
    public static final int LOGOUT = 3;
    public static final int CHANGE_PASSWORD = 4;
    public static final int SET_HINT = 5;
    public static final int FACE_ID_LOGIN = 6;
    public static final int LINK_FACE_ID = 7;
    public static final int UNLINK_FACE_ID = 8;
    public static final int CHECK_FACE_ID = 9;
    // Results of AnternetAccountResultPayload, shared with AnternetAccountClientState. The signed-in
    // results carry the account; a denied login carries the account's hint; a Face ID status
    // carries the account the player's face is linked to, or none. SettingsApp reads 12 to 20.
    public static final int SIGNED_OUT = 0;
    public static final int SIGNED_IN = 1;
    public static final int SIGNED_IN_MUST_CHANGE = 2;
    public static final int LOGIN_DENIED = 3;
    public static final int LOGIN_RATE_LIMITED = 4;
    public static final int USERNAME_TAKEN = 5;
    public static final int INVALID_USERNAME = 6;
    public static final int INVALID_PASSWORD = 7;
    public static final int FACE_ID_NOT_LINKED = 8;
    public static final int FACE_ID_STATUS = 9;
    public static final int PASSWORD_CHANGED = 12;
    public static final int PASSWORD_DENIED = 13;
    public static final int PASSWORD_INVALID = 14;
    public static final int PASSWORD_RATE_LIMITED = 15;
    public static final int HINT_SAVED = 16;
    public static final int HINT_DENIED = 17;
    public static final int HINT_INVALID = 18;
    public static final int HINT_RATE_LIMITED = 20;

    private static final ComputerRequestLimiter LIMITER = new ComputerRequestLimiter(20, 1);
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();
    /** Wrong-password counts per account, kept per server and dropped with it. */
    private static final Map<MinecraftServer, Map<UUID, Attempt>> ATTEMPTS = new WeakHashMap<>();
    private static BiConsumer<ServerPlayer, AnternetAccountResultPayload> resultSender = (player, payload) -> {
    };

    private AnternetAccountHandler() {
    }

    public static void setResultSender(BiConsumer<ServerPlayer, AnternetAccountResultPayload> value) {
        resultSender = value == null ? (player, payload) -> {
        } : value;
    }

    /** The account the player is signed in to on their current server, or null. */
    public static ComputerWorkspaceData.AccountInfo session(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && session.server() == player.level().getServer() ? session.account() : null;
    }

    public static int activeSessions(UUID account) {
        return (int) SESSIONS.values().stream().filter(session -> session.account().accountId().equals(account)).count();
    }

    public static void handle(ServerPlayer player, AnternetAccountPayload payload) {
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        ComputerWorkspaceData.AccountInfo account = session(player);
        switch (payload.action()) {
            case LOGIN -> {
                if (limited(player, LOGIN_RATE_LIMITED)) return;
                ComputerWorkspaceData.AccountInfo named = data.accountByUsername(payload.username().strip());
                Check check = named == null ? Check.DENIED : check(player, data, named.accountId(), payload.password());
                if (check == Check.OK) signIn(player, data, named);
                else if (check == Check.LOCKED) reply(player, LOGIN_RATE_LIMITED, null);
                else send(player, LOGIN_DENIED, AnternetAccountResultPayload.NO_ID, AnternetAccountResultPayload.NO_ID,
                        named == null ? "" : data.hint(named.accountId()));
            }
            case CREATE -> {
                if (limited(player, LOGIN_RATE_LIMITED)) return;
                String username = payload.username().strip();
                if (!ComputerWorkspaceData.validUsername(username)) reply(player, INVALID_USERNAME, null);
                else if (!ComputerWorkspaceData.validPassword(payload.password())) reply(player, INVALID_PASSWORD, null);
                else {
                    ComputerWorkspaceData.AccountInfo created = data.createAccount(username, payload.password());
                    if (created == null) reply(player, USERNAME_TAKEN, null);
                    else signIn(player, data, created);
                }
            }
            case FACE_ID_LOGIN -> {
                if (limited(player, LOGIN_RATE_LIMITED)) return;
                ComputerWorkspaceData.AccountInfo linked = data.faceIdAccount(player.getUUID());
                if (linked == null) reply(player, FACE_ID_NOT_LINKED, null);
                else signIn(player, data, linked);
            }
            case LOGOUT -> {
                signOut(player);
                reply(player, SIGNED_OUT, null);
            }
            case CHANGE_PASSWORD -> {
                if (limited(player, PASSWORD_RATE_LIMITED)) return;
                Check check = account == null ? Check.DENIED : check(player, data, account.accountId(), payload.password());
                if (check == Check.LOCKED) reply(player, PASSWORD_RATE_LIMITED, account);
                else if (check == Check.DENIED) reply(player, PASSWORD_DENIED, account);
                else if (!ComputerWorkspaceData.validPassword(payload.username())) reply(player, PASSWORD_INVALID, account);
                else {
                    data.setPassword(account.accountId(), payload.username(), false);
                    reply(player, PASSWORD_CHANGED, account);
                }
            }
            case SET_HINT -> {
                if (limited(player, HINT_RATE_LIMITED)) return;
                Check check = account == null ? Check.DENIED : check(player, data, account.accountId(), payload.password());
                if (check == Check.LOCKED) reply(player, HINT_RATE_LIMITED, account);
                else if (check == Check.DENIED) reply(player, HINT_DENIED, account);
                else if (!ComputerWorkspaceData.validHint(payload.username(), payload.password())) reply(player, HINT_INVALID, account);
                else {
                    data.setHint(account.accountId(), payload.username().strip());
                    reply(player, HINT_SAVED, account);
                }
            }
            case LINK_FACE_ID -> {
                // A face already linked to an account stays with it until that account unlinks it.
                if (account != null && data.faceIdAccount(player.getUUID()) == null) {
                    data.linkFaceId(account.accountId(), player.getUUID());
                }
                reply(player, FACE_ID_STATUS, data.faceIdAccount(player.getUUID()));
            }
            case UNLINK_FACE_ID -> {
                if (account != null && account.equals(data.faceIdAccount(player.getUUID()))) {
                    data.unlinkFaceId(account.accountId());
                }
                reply(player, FACE_ID_STATUS, data.faceIdAccount(player.getUUID()));
            }
            case CHECK_FACE_ID -> reply(player, FACE_ID_STATUS, data.faceIdAccount(player.getUUID()));
            default -> {
            }
        }
    }

    /**
     * Sets the password of an account for an administrator, signs out every session of the
     * account (telling each online player), saves, and reports whether the change reached the
     * saved file.
     */
    public static void adminResetPassword(MinecraftServer server, UUID account, String password, boolean temporary,
            Consumer<Boolean> done) {
        ComputerWorkspaceData data = ComputerWorkspaceData.access(server);
        if (!data.setPassword(account, password, temporary)) {
            done.accept(false);
            return;
        }
        attempts(server).remove(account);
        for (UUID player : List.copyOf(SESSIONS.keySet())) {
            Session session = SESSIONS.get(player);
            if (session != null && session.account().accountId().equals(account) && SESSIONS.remove(player, session)) {
                ServerPlayer online = server.getPlayerList().getPlayer(player);
                if (online != null) reply(online, SIGNED_OUT, null);
            }
        }
        done.accept(data.saveNow());
    }

    /** Ends the player's session and forgets their request budget. */
    public static void playerLeft(ServerPlayer player) {
        signOut(player);
        LIMITER.forget(player.getUUID());
    }

    static void signOut(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    private static void signIn(ServerPlayer player, ComputerWorkspaceData data, ComputerWorkspaceData.AccountInfo account) {
        SESSIONS.put(player.getUUID(), new Session(player.level().getServer(), account));
        reply(player, data.mustChangePassword(account.accountId()) ? SIGNED_IN_MUST_CHANGE : SIGNED_IN, account);
        ComputerAccountLoginEvents.fire(player, account);
    }

    private static boolean limited(ServerPlayer player, int result) {
        if (LIMITER.tryAcquire(player.getUUID(), 1)) return false;
        reply(player, result, null);
        return true;
    }

    private static Check check(ServerPlayer player, ComputerWorkspaceData data, UUID account, String password) {
        Map<UUID, Attempt> attempts = attempts(player.level().getServer());
        long now = System.nanoTime() / 1_000_000L;
        Attempt previous = attempts.get(account);
        if (previous != null && now < previous.until()) return Check.LOCKED;
        if (data.checkPassword(account, password)) {
            attempts.remove(account);
            return Check.OK;
        }
        int failures = previous == null || now - previous.last() > 600_000L ? 1 : Math.min(16, previous.failures() + 1);
        long lock = failures < 3 ? 0L : Math.min(10_000L, 1000L << (failures - 3));
        attempts.put(account, new Attempt(failures, now, now + lock));
        return Check.DENIED;
    }

    private static Map<UUID, Attempt> attempts(MinecraftServer server) {
        synchronized (ATTEMPTS) {
            return ATTEMPTS.computeIfAbsent(server, ignored -> new HashMap<>());
        }
    }

    private static void reply(ServerPlayer player, int result, ComputerWorkspaceData.AccountInfo account) {
        if (account == null) send(player, result, AnternetAccountResultPayload.NO_ID, AnternetAccountResultPayload.NO_ID, "");
        else send(player, result, account.accountId(), account.workspaceId(), account.displayUsername());
    }

    private static void send(ServerPlayer player, int result, UUID accountId, UUID workspaceId, String text) {
        resultSender.accept(player, new AnternetAccountResultPayload(result, accountId, workspaceId, text));
    }

    private enum Check { OK, DENIED, LOCKED }

    private record Attempt(int failures, long last, long until) {
    }

    private record Session(MinecraftServer server, ComputerWorkspaceData.AccountInfo account) {
    }
}
