/*
 * Keeps at most one running disk program per account on each server: it starts a run, advances it
 * on the player's choices and pays rewards when it finishes. handle is the entry point. It checks
 * the caller's account session against the workspace page, then either starts a new
 * ComputerProgramRun or passes a choice to the stored one. It returns the run's JSON snapshot and
 * pushes the same state to the account's other online players. Each session records the disk data
 * revision it started under, so tick and revalidate drop a run once that revision changes or its
 * program stops being available, and tell the account's players why.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Per-account runs of disk-provided programs such as quizzes and branching stories. */
public final class ComputerPrograms {
    /**
     * Runs keyed first by server, then by account id. The weak outer map lets a server's entry be
     * collected once the server object is unreachable, and the outer map is only read or changed
     * inside synchronized (RUNS).
     */
    private static final Map<net.minecraft.server.MinecraftServer, Map<java.util.UUID, Session>> RUNS = new WeakHashMap<>();
    /**
     * One shared source of randomness, handed to every new ComputerProgramRun.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Disk data revision that tick last swept. tick does nothing while the current revision equals
     * it, so sessions are rechecked once per revision change.
     */
    private static volatile long checkedRevision = -1L;

    private ComputerPrograms() {
    }

    /**
     * A program is available in two cases. It may be granted directly in the account's disk state,
     * or some profile disk may be known to ComputerDiskData, activated in that state and list the
     * program among its features. Disk ids that ComputerDiskData does not know are skipped.
     */
    public static boolean available(ComputerWorkspaceData workspace, java.util.UUID account,
                                    Identifier program) {
        var state = workspace.diskState(account);
        if (state.programGranted(program)) {
            return true;
        }
        for (Identifier diskId : workspace.profileDisks(account)) {
            var disk = ComputerDiskData.disk(diskId);
            if (disk != null && state.activated(diskId)
                    && disk.features().programs().contains(program)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers one client request for a workspace page. The caller needs an account session whose
     * account and workspace match the page's owner and workspace, plus file system access;
     * otherwise the reply is unauthorized. Action 52 reads the request as a program id. Any other
     * action works on the account's current run, but only 53 changes it. Any RuntimeException
     * inside the try, such as malformed JSON or a missing field, becomes invalid_program.
     */
    public static JsonObject handle(ServerPlayer player, ComputerWorkspace page, int action,
                                    String request) {
        ComputerWorkspaceData.AccountInfo session = AnternetAccountHandler.session(player);
        if (session == null || page == null || !page.canUseFileSystem(player)
                || !session.accountId().equals(page.workspaceOwner())
                || !session.workspaceId().equals(page.workspaceId())) {
            return error("unauthorized");
        }
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        // Overworld game time is the clock used for lastTick, idle expiry and eviction.
        long now = player.level().getServer().overworld().getGameTime();
        Map<java.util.UUID, Session> runs;
        synchronized (RUNS) {
            runs = RUNS.computeIfAbsent(player.level().getServer(), ignored -> new HashMap<>());
        }
        try {
            // 52 starts a program, 53 submits a choice to the running one
            if (action == ComputerAccessHandler.START_PROGRAM) {
                Identifier id = Identifier.tryParse(request);
                var program = id == null ? null : ComputerDiskData.programs().get(id);
                // An unknown id and a known program the account cannot run both get the same
                // disk_required reply.
                if (program == null || !available(data, session.accountId(), id)) {
                    return error("disk_required");
                }
                java.util.List<java.util.UUID> closed = new ArrayList<>();
                // Before starting, drops every run idle for more than 36,000 ticks (30 minutes at
                // 20 ticks per second). The dropped accounts are collected so their players can be
                // told afterwards.
                runs.entrySet().removeIf(entry -> {
                    if (now - entry.getValue().lastTick > 20L * 60L * 30L) {
                        closed.add(entry.getKey());
                        return true;
                    }
                    return false;
                });
                // Caps each server at 512 runs. When the map is full and this account has no run
                // to replace, the run with the smallest lastTick is evicted; an account that
                // already has a run simply overwrites it.
                if (runs.size() >= 512 && !runs.containsKey(session.accountId())) {
                    java.util.UUID evicted = runs.entrySet().stream().min(
                            Comparator.comparingLong(entry -> entry.getValue().lastTick))
                            .orElseThrow().getKey();
                    runs.remove(evicted);
                    closed.add(evicted);
                }
                // Starting always replaces the account's earlier run, even one of the same
                // program, with a new run stamped with the current disk revision.
                ComputerProgramRun run = new ComputerProgramRun(program, RANDOM);
                Session created = new Session(run, ComputerDiskData.revision(), now);
                runs.put(session.accountId(), created);
                // If the new run already reports finished, its rewards are handled right away.
                complete(player, page, session, created);
                // Expired or evicted accounts are told no_program. The starting account is skipped
                // because its new snapshot follows.
                for (java.util.UUID closedAccount : closed) {
                    if (!closedAccount.equals(session.accountId())) {
                        push(player.level().getServer(), closedAccount, null, error("no_program"));
                    }
                }
                // Other players on the same account receive the new state here; the requesting
                // player gets it as the return value.
                push(player.level().getServer(), session.accountId(), player, run.snapshot());
                return run.snapshot();
            }

            Session current = runs.get(session.accountId());
            if (current == null) {
                return error("no_program");
            }
            // A run started under an older disk revision is discarded, not continued, and every
            // player on the account is told program_reloaded.
            if (current.revision != ComputerDiskData.revision()) {
                runs.remove(session.accountId());
                push(player.level().getServer(), session.accountId(), player, error("program_reloaded"));
                return error("program_reloaded");
            }
            // Availability is checked again on every request, so losing or deactivating the disk
            // ends the run the next time it is used.
            if (!available(data, session.accountId(), current.run.program().id())) {
                runs.remove(session.accountId());
                push(player.level().getServer(), session.accountId(), player, error("disk_required"));
                return error("disk_required");
            }
            // Any request that gets this far, even a plain refresh, resets the idle timer.
            current.lastTick = now;
            if (action == ComputerAccessHandler.CHOOSE_PROGRAM) {
                // The request must be JSON with run, choice and sequence. A choice for a different
                // run token, or one that choose rejects, is ignored, and the unchanged snapshot is
                // returned.
                JsonObject input = JsonParser.parseString(request).getAsJsonObject();
                if (current.run.token().equals(input.get("run").getAsString())
                        && current.run.choose(input.get("choice").getAsInt(),
                                input.get("sequence").getAsInt())) {
                    // Rewards are only checked after an accepted choice, and the session's
                    // completed flag keeps them from being paid twice.
                    complete(player, page, session, current);
                    push(player.level().getServer(), session.accountId(), player, current.run.snapshot());
                }
            }
            return current.run.snapshot();
        } catch (RuntimeException exception) {
            return error("invalid_program");
        }
    }

    /**
     * Ends one account's run when the disk revision has changed (program_reloaded) or the program
     * is no longer available (disk_required). Because origin is null, every online player of that
     * account is told. Does nothing when the account has no run on this server.
     */
    public static void revalidate(net.minecraft.server.MinecraftServer server, java.util.UUID account) {
        Map<java.util.UUID, Session> sessions;
        synchronized (RUNS) {
            sessions = RUNS.get(server);
        }
        Session current = sessions == null ? null : sessions.get(account);
        if (current == null) {
            return;
        }
        String reason = current.revision != ComputerDiskData.revision()
                ? "program_reloaded"
                : available(ComputerWorkspaceData.access(server), account, current.run.program().id())
                ? null
                : "disk_required";
        if (reason == null) {
            return;
        }
        sessions.remove(account);
        push(server, account, null, error(reason));
    }

    /**
     * Sweeps every run of the server through revalidate, but only when the disk revision differs
     * from the last one swept. checkedRevision is a single static value, not one per server.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        long revision = ComputerDiskData.revision();
        if (revision == checkedRevision) {
            return;
        }
        checkedRevision = revision;
        Map<java.util.UUID, Session> sessions;
        synchronized (RUNS) {
            sessions = RUNS.get(server);
        }
        if (sessions == null) {
            return;
        }
        // Iterates over a copy of the keys because revalidate removes entries from this same map.
        for (java.util.UUID account : List.copyOf(sessions.keySet())) {
            revalidate(server, account);
        }
    }

    /**
     * Sends state to every online player whose account session matches account, except origin,
     * which gets the state as a return value instead. Each recipient gets its own deep copy.
     */
    private static void push(net.minecraft.server.MinecraftServer server, java.util.UUID account,
                             ServerPlayer origin, JsonObject state) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player == origin) {
                continue;
            }
            ComputerWorkspaceData.AccountInfo session = AnternetAccountHandler.session(player);
            if (session != null && session.accountId().equals(account)) {
                ComputerAccessHandler.sendProgramState(player, session.workspaceId(),
                        state.deepCopy());
            }
        }
    }

    /**
     * Pays out a finished run once per Session, guarded by completed. Quizzes pay the program
     * rewards when the run is eligible and the day's claim succeeds. Other programs pay the
     * current node's rewards the first time that ending is recorded for the account. The workspace
     * is marked dirty even when nothing is paid.
     */
    private static void complete(ServerPlayer player, ComputerWorkspace page,
                                 ComputerWorkspaceData.AccountInfo session, Session current) {
        if (!current.run.finished() || current.completed) {
            return;
        }
        current.completed = true;
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        DiskProfileState state = data.diskState(session.accountId());
        ComputerProgramData.Program program = current.run.program();
        List<ComputerGuideData.TaskReward> rewards = List.of();
        if (program.type().equals("quiz")) {
            // A rewardOnce quiz always claims day 0, so only its first claim ever passes.
            // Otherwise the day is the clock time divided by 24,000 ticks: clock 50,000 gives day
            // 2, so the quiz pays at most once per in-game day.
            long day = program.rewardOnce()
                    ? 0L
                    : player.level().getServer().overworld().getOverworldClockTime() / 24_000L;
            if (current.run.quizRewardEligible() && !program.rewards().isEmpty()
                    && state.claimQuiz(program.id(), day)) {
                rewards = program.rewards();
            }
        } else {
            ComputerProgramData.Node node = current.run.currentNode();
            // A blank ending pays nothing; otherwise the node's rewards are paid only the first
            // time this ending is recorded.
            if (!node.ending().isBlank() && state.recordEnding(program.id(), node.ending())) {
                rewards = node.rewards();
            }
        }
        data.setDirty();
        if (!rewards.isEmpty()) {
            JsonArray encoded = ComputerGuideData.encodeRewards(
                    ComputerTasks.deliverRewards(player, program.id(), rewards, java.util.Map.of()));
            // Message bodies are blanked out in the encoded rewards before the notice is sent.
            for (JsonElement element : encoded) {
                var reward = element.getAsJsonObject();
                if (reward.has("body")) {
                    // The reward notice carries no message bodies
                    reward.addProperty("body", "");
                }
            }
            // No notice is sent when the delivered rewards encode to an empty array.
            if (!encoded.isEmpty()) {
                ComputerAccessHandler.sendRewardNotice(player, session, program.id(),
                        program.title(), encoded);
            }
        }
        // The page is refreshed after every completion, whether or not anything was paid.
        ComputerAccessHandler.refreshAfterDisk(player, page);
    }

    /**
     * Builds the minimal reply used for every failure and notice: an object holding only a status
     * string.
     */
    private static JsonObject error(String status) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        return result;
    }

    /**
     * One account's active run. run and revision are fixed at creation. lastTick moves with each
     * request and drives expiry and eviction. completed is set once, when rewards are processed.
     */
    private static final class Session {
        final ComputerProgramRun run;
        final long revision;
        long lastTick;
        boolean completed;

        Session(ComputerProgramRun run, long revision, long lastTick) {
            this.run = run;
            this.revision = revision;
            this.lastTick = lastTick;
        }
    }
}
