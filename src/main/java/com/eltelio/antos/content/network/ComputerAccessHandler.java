/*
 * The server side of the computer channel. handleAnternet answers each AnternetComputerPayload:
 * logout is always served; any other action is rate limited per player, and all but the display
 * preview, a gamemaster tool, need an Anternet session, whose account workspace they work on.
 * Replies are AnternetComputerResultPayloads whose data is the envelope
 * "<code>\0<error>\0<payload>"; the code is the action number, except that program start and
 * choice are answered under 54, the program state the client reads. A reply longer than the
 * payload allows is replaced by the error result_too_large. The archive-unlock snapshot and the
 * display preview are pushed in the envelope under their codes; other pushes carry a
 * control-character marker instead of a code: notifications, and the desktop state and wallpaper
 * that ComputerDesktopClientState reads.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.antazon.AntazonServerData;
import com.eltelio.antos.content.antazon.AntazonService;
import com.eltelio.antos.content.antmail.AntmailWire;
import com.eltelio.antos.content.computer.AccountWorkspace;
import com.eltelio.antos.content.computer.ComputerDesktopState;
import com.eltelio.antos.content.computer.ComputerDiskData;
import com.eltelio.antos.content.computer.ComputerDisks;
import com.eltelio.antos.content.computer.ComputerFileSystem;
import com.eltelio.antos.content.computer.ComputerPrograms;
import com.eltelio.antos.content.computer.ComputerTaskProgress;
import com.eltelio.antos.content.computer.ComputerTasks;
import com.eltelio.antos.content.computer.ComputerWorkspace;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.computer.DiskProfileState;
import com.eltelio.antos.content.computer.games.ComputerGameRewardData;
import com.eltelio.antos.content.computer.terminal.TerminalCommandService;
import com.eltelio.antos.content.computer.terminal.TerminalCommands;
import com.eltelio.antos.content.computer.terminal.TerminalFileSystem;
import com.eltelio.antos.content.computer.terminal.TerminalResult;
import com.eltelio.antos.content.computer.terminal.TerminalText;
import com.eltelio.antos.content.guide.ArchiveRecipeOutputs;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.guide.DisplayCommands;
import com.eltelio.antos.content.merchant.MerchantProtocol;
import com.eltelio.antos.content.merchant.MerchantService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

public final class ComputerAccessHandler {
    // Action numbers of AnternetComputerPayload, shared with ComputerNetworking.
    public static final int LOGOUT = 11;
    public static final int LIST_FILES = 20;
    public static final int OPEN_FILE = 21;
    public static final int SAVE_FILE = 22;
    public static final int CREATE_FILE = 23;
    public static final int CREATE_DIRECTORY = 24;
    public static final int MOVE_FILE = 25;
    public static final int DELETE_FILE = 26;
    public static final int DELETE_TREE = 27;
    public static final int TERMINAL_COMMAND = 30;
    /** Push code of the reward notices that DiskRewardsClientState reads. */
    public static final int REWARD_NOTICE = 50;
    public static final int DECRYPT_DISK = 51;
    public static final int START_PROGRAM = 52;
    public static final int CHOOSE_PROGRAM = 53;
    public static final int PROGRAM_STATE = 54;
    public static final int EJECT_DISK = 55;
    public static final int SELECT_WALLPAPER = 56;
    public static final int ANTAZON_WALLET = 60;
    public static final int RESET_ANTAZON_ONBOARDING = 61;
    public static final int CLAIM_GAME_REWARD = 62;
    public static final int ANTAZON_CATALOG = 63;
    public static final int MERCHANT = 64;
    public static final int ANTAZON_BUY = 65;
    public static final int ANTAZON_SELL = 66;
    public static final int REQUEST_TASKS = 70;
    public static final int PIN_TASK = 71;
    public static final int CLAIM_TASK = 73;
    /** Push code of the archive-unlock snapshot that ComputerArchiveUnlockClientState reads. */
    public static final int ARCHIVE_UNLOCKS = 72;
    public static final int PREVIEW_DISPLAY = 80;
    /** Result values; TerminalApp takes 5 as an error response. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 5;
    /** Markers of the pushes without a code, read by ComputerDesktopClientState and ComputerNotificationClientState. */
    public static final String DESKTOP_STATE_PREFIX = "\u0011";
    public static final String WALLPAPER_PREFIX = "\u0012";
    public static final String NOTIFICATION_MARKER = "\u0007";
    public static final String NOTIFICATION_SEPARATOR = "\u001f";

    /** A burst of 64 requests, then 32 a second. */
    private static final ComputerRequestLimiter LIMITER = new ComputerRequestLimiter(64, 32);
    private static BiConsumer<ServerPlayer, AnternetComputerResultPayload> sender = (player, payload) -> {
    };

    private ComputerAccessHandler() {
    }

    public static void setAnternetResultSender(BiConsumer<ServerPlayer, AnternetComputerResultPayload> value) {
        sender = value == null ? (player, payload) -> {
        } : value;
    }

    public static void handleAnternet(ServerPlayer player, AnternetComputerPayload payload) {
        int action = payload.action();
        int code = action == START_PROGRAM || action == CHOOSE_PROGRAM ? PROGRAM_STATE : action;
        if (action == LOGOUT) {
            AnternetAccountHandler.signOut(player);
            reply(player, RESULT_OK, code, "", "");
            return;
        }
        if (!LIMITER.tryAcquire(player.getUUID(), 1)) {
            reply(player, RESULT_ERROR, code, "rate_limited", "");
            return;
        }
        if (action == PREVIEW_DISPLAY) {
            // DisplayCommands checks the permission and answers through sendDisplayPreview; an
            // empty id ends the preview.
            DisplayCommands.preview(player, payload.value());
            return;
        }
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        if (account == null) {
            reply(player, RESULT_ERROR, code, "unauthenticated", "");
            return;
        }
        route(player, new AccountWorkspace(player, account), action, code, payload.value());
    }

    /**
     * One branch per action: the files, the terminal, the disks, programs and wallpapers
     * (DECRYPT_DISK to SELECT_WALLPAPER), Antazon, the game reward and the merchant (60 to 66) and
     * the tasks (70 to 73, answered under REQUEST_TASKS).
     */
    private static void route(ServerPlayer player, ComputerWorkspace workspace, int action, int code, String value) {
        switch (action) {
            case LIST_FILES, OPEN_FILE, SAVE_FILE, CREATE_FILE, CREATE_DIRECTORY, MOVE_FILE, DELETE_FILE, DELETE_TREE ->
                    files(player, workspace, action, value);
            case TERMINAL_COMMAND -> terminal(player, workspace, value);
            case MERCHANT -> merchant(player, code, value);
            case ANTAZON_WALLET -> antazon(player, code, AntazonService.wallet(player));
            case CLAIM_GAME_REWARD -> claimGameReward(player, workspace, code, value);
            case RESET_ANTAZON_ONBOARDING -> antazon(player, code, AntazonService.resetTour(player));
            case ANTAZON_CATALOG -> antazon(player, code, AntazonService.catalog(player));
            case ANTAZON_BUY -> antazon(player, code, AntazonService.buy(player, value));
            case ANTAZON_SELL -> antazon(player, code, AntazonService.sell(player, value));
            case REQUEST_TASKS -> requestTasks(player, workspace, code, value);
            case PIN_TASK -> pinTask(player, workspace, code, value);
            case CLAIM_TASK -> claimTask(player, workspace, code, value);
            case DECRYPT_DISK -> decrypt(player, workspace, code, value);
            case START_PROGRAM, CHOOSE_PROGRAM, PROGRAM_STATE -> sendProgramState(player, workspace.workspaceId(),
                    ComputerPrograms.handle(player, workspace, action, value));
            case EJECT_DISK -> eject(player, workspace, code, value);
            case SELECT_WALLPAPER -> selectWallpaper(player, workspace, code, value);
            default -> reply(player, RESULT_ERROR, code, "unknown_action", "");
        }
    }

    /**
     * Pays the day's Antcoin bonus of a won game mode into the account's wallet, once a day a mode;
     * the reply is "<mode>|<amount>", or the error "claimed" for a repeat.
     */
    private static void claimGameReward(ServerPlayer player, ComputerWorkspace workspace, int code, String mode) {
        long amount = AntOSSettings.gameAntcoinReward(mode);
        if (amount <= 0) {
            reply(player, RESULT_ERROR, code, "unavailable", "");
            return;
        }
        MinecraftServer server = player.level().getServer();
        UUID account = workspace.workspaceOwner();
        if (!ComputerGameRewardData.claim(server, account, mode, server.overworld().getOverworldClockTime() / 24000L)) {
            reply(player, RESULT_ERROR, code, "claimed", "");
            return;
        }
        AntazonServerData wallets = AntazonServerData.access(server);
        wallets.setWallet(account, wallets.wallet(account) + amount);
        reply(player, RESULT_OK, code, "", mode + "|" + amount);
    }

    /** Antazon answers are JSON objects; a refused one names its error in "error". */
    private static void antazon(ServerPlayer player, int code, JsonObject answer) {
        String error = answer.has("error") ? answer.get("error").getAsString() : "";
        reply(player, error.isEmpty() ? RESULT_OK : RESULT_ERROR, code, error, answer.toString());
    }

    /**
     * A merchant reply too long for the payload becomes result_too_large, still carrying the
     * request's query and request ids so the app can match it.
     */
    private static void merchant(ServerPlayer player, int code, String value) {
        JsonObject answer = MerchantService.handle(player, value);
        if ((code + "\0\0" + answer).length() > AnternetComputerResultPayload.MAX_DATA) {
            answer = MerchantProtocol.failure(value, "result_too_large");
        }
        reply(player, answer.get("ok").getAsBoolean() ? RESULT_OK : RESULT_ERROR, code, "", answer.toString());
    }

    /**
     * The file requests. A listing answers one row a line and an opened file "path\ncontents"; a
     * change answers the path it concerns (the target of a move), also when it fails, so the app
     * can match the reply. The workspace is saved after each change.
     */
    private static void files(ServerPlayer player, ComputerWorkspace workspace, int action, String value) {
        ComputerFileSystem files = workspace.fileSystem();
        if (!workspace.canUseFileSystem(player)) {
            reply(player, RESULT_ERROR, action, "access_denied", "");
        } else if (action == LIST_FILES) {
            reply(player, RESULT_OK, action, "", String.join("\n", files.list()));
        } else if (action == OPEN_FILE) {
            ComputerFileSystem.ComputerFile file = files.get(value);
            String error = file == null ? "not_found" : file.type() == ComputerFileSystem.ComputerFile.Type.DIRECTORY ? "is_directory" : "";
            reply(player, error.isEmpty() ? RESULT_OK : RESULT_ERROR, action, error, error.isEmpty() ? value + "\n" + file.contents() : value);
        } else {
            String path = value;
            ComputerFileSystem.Result result;
            try {
                JsonObject request = action == SAVE_FILE || action == CREATE_FILE || action == MOVE_FILE
                        ? JsonParser.parseString(value).getAsJsonObject() : null;
                path = request == null ? value : request.get(action == MOVE_FILE ? "to" : "path").getAsString();
                result = switch (action) {
                    case SAVE_FILE -> files.writeTextFile(path, request.get("contents").getAsString());
                    case CREATE_FILE -> files.createTextFile(path, request.get("contents").getAsString());
                    case CREATE_DIRECTORY -> files.createDirectory(path);
                    case MOVE_FILE -> files.move(request.get("from").getAsString(), path);
                    default -> files.delete(path, action == DELETE_TREE);
                };
            } catch (RuntimeException exception) {
                result = new ComputerFileSystem.Result(false, "invalid_request");
            }
            if (result.successful()) workspace.saveAccountWorkspace();
            reply(player, result.successful() ? RESULT_OK : RESULT_ERROR, action, result.error(), path);
        }
    }

    /**
     * A terminal input runs as a datapack command first and otherwise in the built-in shell. The
     * answer is "30\0" and the tag {Directory, Clear, Lines, Open} through AntmailWire, with
     * RESULT_ERROR for an error; one too long for the payload becomes a single error line.
     */
    private static void terminal(ServerPlayer player, ComputerWorkspace workspace, String value) {
        String directory = "/";
        String input = null;
        try {
            JsonObject request = JsonParser.parseString(value).getAsJsonObject();
            directory = request.get("directory").getAsString();
            input = request.get("input").getAsString();
        } catch (RuntimeException exception) {
            // A malformed request is answered as an error below.
        }
        TerminalResult result;
        if (input == null || !workspace.canUseFileSystem(player)) {
            result = terminalError(directory, input == null ? TerminalText.of("error.invalid_request")
                    : TerminalText.raw("computer.antos.file_error.access_denied"));
        } else {
            TerminalFileSystem files = new TerminalFileSystem(workspace.fileSystem());
            result = TerminalCommands.execute(player, workspace, files, directory, input);
            if (result == null) result = new TerminalCommandService().execute(files, directory, input);
            if (files.changed()) workspace.saveAccountWorkspace();
        }
        String data = terminalData(result);
        if (data.length() > AnternetComputerResultPayload.MAX_DATA) {
            result = terminalError(result.directory(), TerminalText.of("error.too_large"));
            data = terminalData(result);
        }
        send(player, result.status() == TerminalResult.Status.ERROR ? RESULT_ERROR : RESULT_OK, data);
    }

    private static TerminalResult terminalError(String directory, String line) {
        return new TerminalResult(TerminalResult.Status.ERROR, List.of(line), directory, false, "");
    }

    private static String terminalData(TerminalResult result) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Directory", result.directory());
        tag.putBoolean("Clear", result.clear());
        ListTag lines = new ListTag();
        result.lines().forEach(line -> lines.add(StringTag.valueOf(line)));
        tag.put("Lines", lines);
        tag.putString("Open", result.open());
        return TERMINAL_COMMAND + "\0" + AntmailWire.encodeTag(tag);
    }

    /**
     * Sends one live notification: the marker, then kind, the two texts (sender and corrupted
     * flag for mail, title and description keys for a task), the sound id and the icon item and
     * entity, each after the separator, which is removed from the fields themselves.
     */
    public static void sendNotification(ServerPlayer player, String kind, String first, String second, String soundId,
            String iconItem, String iconEntity) {
        StringBuilder data = new StringBuilder(NOTIFICATION_MARKER);
        for (String field : new String[]{kind, first, second, soundId, iconItem, iconEntity}) {
            data.append(NOTIFICATION_SEPARATOR).append(field == null ? "" : field.replace(NOTIFICATION_SEPARATOR, ""));
        }
        send(player, RESULT_OK, data.toString());
    }

    /** The task snapshot, echoing the request's token, which ComputerTasksClientState reads. */
    private static void requestTasks(ServerPlayer player, ComputerWorkspace workspace, int code, String value) {
        long token;
        try {
            token = Long.parseLong(value.strip());
        } catch (NumberFormatException exception) {
            reply(player, RESULT_ERROR, code, "invalid_request", "");
            return;
        }
        reply(player, RESULT_OK, code, "", ComputerTasks.snapshot(player, workspace, token).toString());
    }

    /** value is {task, pinned}; pinning a task already pinned is no error. */
    private static void pinTask(ServerPlayer player, ComputerWorkspace workspace, int code, String value) {
        Identifier task;
        boolean pinned;
        try {
            JsonObject json = JsonParser.parseString(value).getAsJsonObject();
            task = Identifier.parse(json.get("task").getAsString());
            pinned = json.get("pinned").getAsBoolean();
        } catch (RuntimeException exception) {
            reply(player, RESULT_ERROR, code, "invalid_request", "");
            return;
        }
        if (ComputerGuideData.task(task) == null) {
            reply(player, RESULT_ERROR, code, "unknown_task", "");
            return;
        }
        ComputerTasks.setPinned(workspace, task, pinned);
        reply(player, RESULT_OK, code, "", "");
    }

    /** value is the task id; a choice reward gives its first option. The answer is the delivered receipt. */
    private static void claimTask(ServerPlayer player, ComputerWorkspace workspace, int code, String value) {
        Identifier task = Identifier.tryParse(value.strip());
        List<ComputerGuideData.TaskReward> receipt = task == null ? null : ComputerTasks.claim(player, workspace, task, Map.of());
        if (receipt == null) reply(player, RESULT_ERROR, code, "claim_refused", "");
        else reply(player, RESULT_OK, code, "", ComputerGuideData.encodeRewards(receipt).toString());
    }

    /**
     * Pushes the workspace's archive-unlock snapshot under ARCHIVE_UNLOCKS: the unlocked entries,
     * the activated and collected disks, each disk's reward receipt and copied files, for Look-up
     * the open tasks by item and the station recipe outputs, and the program archive that
     * ComputerProgramClientState.updateArchive reads: every program {id, title, type}, the programs
     * granted directly and the terminal command names the workspace may see.
     */
    public static void sendArchive(ServerPlayer player, ComputerWorkspace workspace) {
        MinecraftServer server = player.level().getServer();
        ComputerWorkspaceData data = ComputerWorkspaceData.access(server);
        UUID account = workspace.workspaceOwner();
        ComputerTaskProgress progress = data.effectiveProgress(account, workspace.taskProgress());
        DiskProfileState disks = data.diskState(account);
        List<Identifier> collected = data.collectedDisks(account);
        JsonObject rewards = new JsonObject();
        data.diskRewardReceipts(account).forEach((disk, receipt) -> {
            // A claim not yet paid has an empty receipt.
            if (!receipt.isBlank()) rewards.add(disk.toString(), JsonParser.parseString(receipt));
        });
        JsonObject files = new JsonObject();
        for (Identifier disk : collected) {
            JsonArray paths = new JsonArray();
            disks.files(disk).forEach(paths::add);
            if (!paths.isEmpty()) files.add(disk.toString(), paths);
        }
        JsonObject snapshot = new JsonObject();
        snapshot.add("unlocked", ids(progress.unlockedArchiveEntries()));
        snapshot.add("activated_disks", ids(disks.activatedDisks()));
        snapshot.add("collected_disks", ids(collected));
        snapshot.add("disk_rewards", rewards);
        snapshot.add("disk_files", files);
        JsonArray programs = new JsonArray();
        ComputerDiskData.programs().values().forEach(program -> {
            JsonObject row = new JsonObject();
            row.addProperty("id", program.id().toString());
            row.addProperty("title", program.title());
            row.addProperty("type", program.type());
            programs.add(row);
        });
        snapshot.add("programs", programs);
        snapshot.add("granted_programs", ids(List.copyOf(disks.grantedPrograms())));
        JsonArray commands = new JsonArray();
        TerminalCommands.visibleNames(player, workspace).forEach(commands::add);
        snapshot.add("terminal_commands", commands);
        snapshot.add("lookup_tasks", ComputerTasks.lookupTasks(progress));
        snapshot.add("recipe_outputs", ArchiveRecipeOutputs.sync(server.getRecipeManager(), server.registryAccess(),
                SlotDisplayContext.fromLevel(player.level()), ComputerGuideData.archiveEntries()));
        reply(player, RESULT_OK, ARCHIVE_UNLOCKS, "", snapshot.toString());
    }

    /** Pushes an author preview, {id, revision, document?, diagnostics}, under PREVIEW_DISPLAY. */
    public static void sendDisplayPreview(ServerPlayer player, String json) {
        reply(player, RESULT_OK, PREVIEW_DISPLAY, "", json);
    }

    private static JsonArray ids(List<Identifier> ids) {
        JsonArray array = new JsonArray();
        ids.forEach(id -> array.add(id.toString()));
        return array;
    }

    /**
     * value is {disk, password, terminal}; the answer carries the status of ComputerDisks.decrypt as
     * "code" and echoes the disk and terminal flag, which ComputerProgramClientState reads.
     */
    private static void decrypt(ServerPlayer player, ComputerWorkspace workspace, int code, String value) {
        String disk;
        String password;
        boolean terminal;
        try {
            JsonObject json = JsonParser.parseString(value).getAsJsonObject();
            disk = json.get("disk").getAsString();
            password = json.get("password").getAsString();
            terminal = json.get("terminal").getAsBoolean();
        } catch (RuntimeException exception) {
            reply(player, RESULT_ERROR, code, "invalid_request", "");
            return;
        }
        String status = ComputerDisks.decrypt(player, workspace, Identifier.tryParse(disk), password);
        JsonObject answer = new JsonObject();
        answer.addProperty("workspace", workspace.workspaceId().toString());
        answer.addProperty("disk", disk);
        answer.addProperty("code", status);
        answer.addProperty("terminal", terminal);
        boolean unlocked = status.equals("decrypted") || status.equals("already_unlocked");
        reply(player, unlocked ? RESULT_OK : RESULT_ERROR, code, "", answer.toString());
    }

    /**
     * Takes an installed disk out of the workspace and gives its floppy back, into the inventory or
     * dropped at the player; it stays collected, and a program run that needed it ends.
     */
    private static void eject(ServerPlayer player, ComputerWorkspace workspace, int code, String value) {
        Identifier disk = Identifier.tryParse(value.strip());
        MinecraftServer server = player.level().getServer();
        if (disk == null || !workspace.canUseFileSystem(player)
                || !ComputerWorkspaceData.access(server).removeProfileDisk(workspace.workspaceOwner(), disk)) {
            reply(player, RESULT_ERROR, code, "not_installed", "");
            return;
        }
        ItemStack floppy = new ItemStack(AntOSObjects.FLOPPY_DISK.get());
        floppy.set(AntOSObjects.FLOPPY_DISK_COMPONENT.get(), disk);
        if (!player.getInventory().add(floppy)) player.drop(floppy, false);
        player.inventoryMenu.broadcastChanges();
        ComputerPrograms.revalidate(server, workspace.workspaceOwner());
        refreshAfterDisk(player, workspace);
        reply(player, RESULT_OK, code, "", disk.toString());
    }

    /** Selects an unlocked, known wallpaper; the answer is the wallpaper push ComputerDesktopClientState reads. */
    private static void selectWallpaper(ServerPlayer player, ComputerWorkspace workspace, int code, String value) {
        Identifier wallpaper = Identifier.tryParse(value.strip());
        if (wallpaper == null || ComputerGuideData.wallpaper(wallpaper) == null
                || !workspace.desktopState().selectWallpaper(wallpaper)) {
            reply(player, RESULT_ERROR, code, "locked_wallpaper", "");
            return;
        }
        workspace.saveAccountWorkspace();
        send(player, RESULT_OK, WALLPAPER_PREFIX + wallpaper);
    }

    /** A program state, a run snapshot or {status}, under PROGRAM_STATE with the workspace it belongs to. */
    public static void sendProgramState(ServerPlayer player, UUID workspaceId, JsonObject state) {
        state.addProperty("workspace", workspaceId.toString());
        reply(player, RESULT_OK, PROGRAM_STATE, "", state.toString());
    }

    public static void sendDiskRewards(ServerPlayer player, ComputerWorkspaceData.AccountInfo account, ComputerGuideData.Disk disk,
            JsonArray rewards) {
        sendRewardNotice(player, account, disk.id(), disk.titleKey(), rewards);
    }

    /** Pushes {workspace, disk (the id of the disk, program or command that paid), title, rewards} under REWARD_NOTICE. */
    public static void sendRewardNotice(ServerPlayer player, ComputerWorkspaceData.AccountInfo account, Identifier source,
            String title, JsonArray rewards) {
        JsonObject notice = new JsonObject();
        notice.addProperty("workspace", account.workspaceId().toString());
        notice.addProperty("disk", source.toString());
        notice.addProperty("title", title);
        notice.add("rewards", rewards);
        reply(player, RESULT_OK, REWARD_NOTICE, "", notice.toString());
    }

    /**
     * After a disk, program or terminal command changed a workspace, every player signed in to its
     * account gets the archive snapshot and the desktop state anew.
     */
    public static void refreshAfterDisk(ServerPlayer player, ComputerWorkspace workspace) {
        for (ServerPlayer online : player.level().getServer().getPlayerList().getPlayers()) {
            ComputerWorkspaceData.AccountInfo session = AnternetAccountHandler.session(online);
            if (session != null && session.accountId().equals(workspace.workspaceOwner())) {
                sendArchive(online, workspace);
                sendDesktopState(online, workspace);
            }
        }
    }

    /**
     * A ComputerAccountLoginEvents listener: at sign-in the account's disk rewards are checked again,
     * then the player gets the archive snapshot and the desktop state.
     */
    public static void signedIn(ServerPlayer player, ComputerWorkspaceData.AccountInfo account) {
        ComputerDisks.reconcileRewards(player, account);
        AccountWorkspace workspace = new AccountWorkspace(player, account);
        sendArchive(player, workspace);
        sendDesktopState(player, workspace);
    }

    /** The desktop state after DESKTOP_STATE_PREFIX: {wallpaper ("" for none), wallpapers (unlocked), disks (installed)}. */
    private static void sendDesktopState(ServerPlayer player, ComputerWorkspace workspace) {
        ComputerDesktopState desktop = workspace.desktopState();
        JsonObject state = new JsonObject();
        state.addProperty("wallpaper", desktop.wallpaper() == null ? "" : desktop.wallpaper().toString());
        state.add("wallpapers", ids(desktop.wallpapers()));
        state.add("disks", ids(ComputerWorkspaceData.access(player.level().getServer()).profileDisks(workspace.workspaceOwner())));
        send(player, RESULT_OK, DESKTOP_STATE_PREFIX + state);
    }

    /** Forgets the player's request budget. */
    public static void playerLeft(ServerPlayer player) {
        LIMITER.forget(player.getUUID());
    }

    private static void reply(ServerPlayer player, int result, int code, String error, String payload) {
        String data = code + "\0" + error + "\0" + payload;
        if (data.length() > AnternetComputerResultPayload.MAX_DATA) {
            result = RESULT_ERROR;
            data = code + "\0result_too_large\0";
        }
        send(player, result, data);
    }

    private static void send(ServerPlayer player, int result, String data) {
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        boolean hasPassword = account != null
                && !ComputerWorkspaceData.access(player.level().getServer()).mustChangePassword(account.accountId());
        sender.accept(player, new AnternetComputerResultPayload(result, hasPassword, account != null, data));
    }
}
