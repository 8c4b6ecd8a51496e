/*
 * Runs player-defined terminal commands from data-driven definitions. It also reports which of
 * them a player may see, and it builds the help text for them. execute parses the input and
 * handles help on its own path. Otherwise it picks the first definition whose name and arguments
 * match, then checks that definition's requirements. Next it records the run, applies the effects
 * and formats the output lines. Account-bound work needs a Context, and that exists only when the
 * player's session owns the computer's workspace. A null result means none of these definitions
 * handled the input.
 */
package com.eltelio.antos.content.computer.terminal;

import com.eltelio.antos.content.antazon.AntazonUnlockMail;
import com.eltelio.antos.content.computer.ComputerDiskData;
import com.eltelio.antos.content.computer.ComputerDiskFiles;
import com.eltelio.antos.content.computer.ComputerTasks;
import com.eltelio.antos.content.computer.ComputerWorkspace;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.computer.DiskProfileState;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.ComputerAccessHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Stateless utility; all persistent progress lives in the account's DiskProfileState reached
 * through Context.
 */
public final class TerminalCommands {
    private TerminalCommands() {}

    public static TerminalResult execute(ServerPlayer player, ComputerWorkspace computer, TerminalFileSystem fileSystem, String directory, String input) {
        var parsed = TerminalCommandParser.parse(input);
        if (!parsed.isSuccess()) {
            return null;
        }
        TerminalCommand command = parsed.command();
        Context context = context(player, computer);
        if (command.name().equals("help")) {
            return help(context, fileSystem, directory, command);
        }

        // Several definitions may share a name; the first whose argument pattern fits wins, so
        // definition order decides overlaps.
        var definition = TerminalCommandData.named(command.name()).stream()
                .filter(entry -> entry.matches(command.arguments()))
                .findFirst().orElse(null);
        if (definition == null) {
            return null;
        }

        boolean requirementsMet;
        // A definition with requirements or effects needs a Context. Without one it is treated as
        // locked, even if requirementsMet alone would pass.
        if (definition.requires().any() || definition.hasEffects()) {
            requirementsMet = context != null && requirementsMet(definition, context, fileSystem, directory);
        } else {
            requirementsMet = requirementsMet(definition, context, fileSystem, directory);
        }
        if (!requirementsMet) {
            // With no locked text, a locked command is reported as unhandled rather than showing
            // an empty result.
            if (definition.lockedOutput().isEmpty()) {
                return null;
            }
            return new TerminalResult(TerminalResult.Status.SUCCESS,
                    lines(definition.lockedOutput(), player, context, directory),
                    directory, false, null);
        }

        boolean changed = false;
        if (context != null) {
            // recordCommand reports whether this is the account's first run of the command.
            // Once-only definitions apply their effects only then.
            boolean firstRun = context.state().recordCommand(definition.id());
            changed = firstRun;
            if (firstRun || !definition.once()) {
                // Any run that reaches apply counts as a change, so repeatable commands also
                // trigger the refresh below.
                changed |= true;
                apply(player, computer, context, definition);
            }
            context.data().setDirty();
            if (firstRun) {
                // The mail hook fires only on the first run and receives the trimmed raw input.
                AntazonUnlockMail.onCommandRun(player, computer, definition.id(), input.trim());
            }
            if (changed) {
                ComputerAccessHandler.refreshAfterDisk(player, computer);
            }
        }

        String open = null;
        // The open target is resolved against the current directory. Directories, missing paths
        // and resolution errors all fall back to a plain SUCCESS with no file opened.
        if (!definition.open().isBlank()) {
            try {
                var entry = fileSystem.find(definition.open(), directory);
                if (entry.isPresent() && !entry.get().isDirectory()) {
                    open = entry.get().path();
                }
            } catch (RuntimeException ignored) {
                open = null;
            }
        }
        var result = lines(definition.output(), player, context, directory);
        return new TerminalResult(open == null ? TerminalResult.Status.SUCCESS : TerminalResult.Status.OPEN, result, directory, definition.clear(), open);
    }

    /**
     * Collects command names for listing. Passing no file system and no directory skips directory
     * requirements, so names bound to one directory still appear from anywhere.
     */
    public static List<String> visibleNames(ServerPlayer player, ComputerWorkspace computer) {
        Context context = context(player, computer);
        List<String> names = new ArrayList<>();
        for (var definition : TerminalCommandData.definitions().values()) {
            if (definition.hidden()) {
                continue;
            }
            if (definition.requires().any() && context == null) {
                continue;
            }
            if (!requirementsMet(definition, context, null, null)) {
                continue;
            }
            for (String name : definition.names()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        names.sort(String::compareTo);
        // Names are deduplicated across definitions, sorted, and returned as an unmodifiable list.
        return List.copyOf(names);
    }

    /**
     * Reports false when the player has no session, whatever the command's history.
     */
    public static boolean ran(ServerPlayer player, Identifier command) {
        var account = AnternetAccountHandler.session(player);
        if (account != null) {
            var data = ComputerWorkspaceData.access(player.level().getServer());
            return data.diskState(account.accountId()).commandRun(command);
        }
        return false;
    }

    public static String hint(Identifier command) {
        var definition = TerminalCommandData.definition(command);
        if (definition != null && !definition.hint().isBlank()) {
            return definition.hint();
        }
        // Falls back to a generic translation key when the definition is unknown or gives no hint.
        return "computer.antos.terminal.secret_requirement";
    }

    private static TerminalResult help(
            Context context,
            TerminalFileSystem fileSystem,
            String directory,
            TerminalCommand command
    ) {
        // Unlike visibleNames, this passes the real file system and directory, so help lists only
        // commands usable in the current directory.
        List<TerminalCommandData.Definition> visible = TerminalCommandData.definitions().values().stream()
                .filter(definition -> !definition.hidden())
                .filter(definition -> !definition.requires().any() || context != null)
                .filter(definition -> requirementsMet(definition, context, fileSystem, directory))
                .sorted(Comparator.comparing(TerminalCommandData.Definition::usage))
                .toList();
        if (command.arguments().isEmpty()) {
            if (visible.isEmpty()) {
                // When nothing custom is visible, null lets plain "help" be answered elsewhere.
                // Otherwise the built-in help output is extended with one line per custom command.
                return null;
            }
            var builtin = new TerminalCommandService().execute(fileSystem, directory, "help");
            var result = new ArrayList<>(builtin.lines());
            for (var definition : visible) {
                result.add(TerminalText.of("help.custom", definition.usage(), definition.description()));
            }
            return new TerminalResult(TerminalResult.Status.SUCCESS, result, directory, false, null);
        }
        if (command.arguments().size() != 1) {
            return null;
        }
        String topic = command.arguments().get(0).toLowerCase(Locale.ROOT);
        // Built-in topics return null so their own help is used. A topic shared with a custom
        // command is never answered here.
        if (TerminalCommandData.BUILT_IN.contains(topic)) {
            return null;
        }
        var result = visible.stream()
                .filter(definition -> definition.names().contains(topic))
                .map(definition -> TerminalText.of("help.custom", definition.usage(), definition.description()))
                .toList();
        return result.isEmpty() ? null : new TerminalResult(TerminalResult.Status.SUCCESS, result, directory, false, null);
    }

    private static void apply(
            ServerPlayer player,
            ComputerWorkspace computer,
            Context context,
            TerminalCommandData.Definition definition
    ) {
        // Grants tasks, archive entries, a wallpaper, files, subscriptions and programs. It then
        // saves the workspace before any rewards are delivered.
        var state = context.state();
        definition.tasks().forEach(computer.taskProgress()::grant);
        definition.entries().forEach(computer.taskProgress()::unlockArchiveEntry);
        // A wallpaper is unlocked only if the guide data knows that id.
        if (definition.wallpaper() != null && ComputerGuideData.wallpaper(definition.wallpaper()) != null) {
            computer.desktopState().unlockWallpaper(definition.wallpaper());
        }
        if (!definition.files().isEmpty()) {
            // Copied files are tagged with a "terminal:" source plus the definition id, and
            // stamped with the player's name and the overworld game time.
            ComputerDiskFiles.copy(computer.fileSystem(), state, "terminal:" + definition.id(), "Terminal", definition.command(), definition.files(), ComputerDiskData.files(), player.getName().getString(), player.level().getServer().overworld().getGameTime());
        }
        definition.subscriptions().forEach(state::subscribe);
        definition.programs().forEach(state::grantProgram);
        computer.saveAccountWorkspace();
        context.data().setDirty();
        if (definition.rewards().isEmpty()) {
            return;
        }
        var receipt = ComputerGuideData.encodeRewards(ComputerTasks.deliverRewards(player, definition.id(), definition.rewards(), Map.of()));
        for (var element : receipt) {
            // Body text is blanked in each receipt entry before it goes into the reward notice.
            if (element.getAsJsonObject().has("body")) {
                element.getAsJsonObject().addProperty("body", "");
            }
        }
        if (!receipt.isEmpty()) {
            ComputerAccessHandler.sendRewardNotice(player, context.account(), definition.id(), definition.usage(), receipt);
        }
    }

    private static boolean requirementsMet(
            TerminalCommandData.Definition definition,
            Context context,
            TerminalFileSystem fileSystem,
            String directory
    ) {
        var requires = definition.requires();
        // The directory requirement compares both paths normalized from root, ignoring case. A
        // path that fails to normalize counts as unmet. The check is skipped when no file system
        // or directory is given.
        if (!requires.directory().isBlank() && fileSystem != null && directory != null) {
            try {
                if (!fileSystem.normalize(requires.directory(), "/").equalsIgnoreCase(fileSystem.normalize(directory, "/"))) {
                    return false;
                }
            } catch (RuntimeException exception) {
                return false;
            }
        }
        // With no disk, task or command conditions, only the directory rule applies, so a null
        // Context is fine here.
        if (requires.disks().isEmpty() && requires.tasks().isEmpty() && requires.commands().isEmpty()) {
            return true;
        }
        if (context == null) {
            return false;
        }
        boolean any = requires.mode().equals("any");
        List<Boolean> checks = new ArrayList<>();
        requires.disks().forEach(disk -> checks.add(context.state().activated(disk)));
        requires.tasks().forEach(task -> checks.add(ComputerTasks.isTaskComplete(context.player(), context.computer(), task)));
        requires.commands().forEach(command -> checks.add(context.state().commandRun(command)));
        // Mode "any" needs one passing check, anything else needs all. For example, with two disks
        // of which one is activated, "any" gives true and all-mode gives false.
        return any ? checks.contains(true) : !checks.contains(false);
    }

    private static List<String> lines(
            List<TerminalCommandData.Line> definitions,
            ServerPlayer player,
            Context context,
            String directory
    ) {
        // Ticks are shifted by 6000 so tick 0 reads 06:00. Tick 6500 gives time 12500, which is 12
        // hours and 500*60/1000 = 30 minutes, so "12:30". The day number is clock/24000 + 1, so
        // tick 30000 is day 2.
        long clock = player.level().getServer().overworld().getOverworldClockTime();
        long time = (clock + 6000L) % 24000L;
        String clockText = String.format(Locale.ROOT, "%02d:%02d", time / 1000L, (time % 1000L) * 60L / 1000L);
        // The order must match TerminalText.PLACEHOLDERS: player, username, directory, time, day.
        // Username falls back to the player name when there is no account Context.
        List<String> placeholders = List.of(
                player.getName().getString(),
                context == null ? player.getName().getString() : context.account().displayUsername(),
                directory,
                clockText,
                String.valueOf(clock / 24000L + 1L));
        List<String> result = new ArrayList<>();
        for (var definition : definitions) {
            String text = definition.text();
            for (int index = 0; index < TerminalText.PLACEHOLDERS.size(); index++) {
                // Placeholders are filled in the raw text now. The same values also travel with
                // the styled line, so text that is a translation key is filled after it is
                // resolved.
                text = text.replace(TerminalText.PLACEHOLDERS.get(index), placeholders.get(index));
            }
            result.add(TerminalText.styled(definition.style(), definition.speed(), definition.delay(), text, placeholders));
        }
        return result;
    }

    private static Context context(ServerPlayer player, ComputerWorkspace computer) {
        var account = AnternetAccountHandler.session(player);
        // Returns null unless the player has a session, may use the computer's file system, owns
        // the workspace, and the session targets this same workspace id.
        if (account == null || computer == null || !computer.canUseFileSystem(player) || !account.accountId().equals(computer.workspaceOwner()) || !account.workspaceId().equals(computer.workspaceId())) {
            return null;
        }
        var data = ComputerWorkspaceData.access(player.level().getServer());
        return new Context(player, computer, account, data, data.diskState(account.accountId()));
    }

    /**
     * Bundles the player, the computer, the account and the shared workspace data with that
     * account's disk progress, so each check reads the same state.
     */
    private record Context(ServerPlayer player, ComputerWorkspace computer, ComputerWorkspaceData.AccountInfo account, ComputerWorkspaceData data, DiskProfileState state) {
    }
}
