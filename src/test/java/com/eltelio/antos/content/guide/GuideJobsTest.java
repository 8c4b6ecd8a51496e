/*
 * Tests guide reward parsing and the server jobs around guide tasks inside a running game harness.
 * Each game test connects a player, creates an Anternet account, and flushes the connection so
 * replies reach the client-side state. It then drives objectives, claims, disk inserts and
 * commands, and checks the client state, the inventory, the wallet and the command output. The
 * `dir` temp folder holds each harness world. The display test also writes data files into the
 * test classpath and removes them afterwards.
 */
package com.eltelio.antos.content.guide;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.api.task.TaskObjectiveApi;
import com.eltelio.antos.api.task.TaskObjectiveRegistry;
import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.antazon.AntazonServerData;
import com.eltelio.antos.content.block.entity.ComputerBlockEntity;
import com.eltelio.antos.content.client.ComputerArchiveUnlockClientState;
import com.eltelio.antos.content.client.ComputerTasksClientState;
import com.eltelio.antos.content.computer.ComputerTaskCompletionEvents;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.ComputerNetworking;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuideJobsTest {
    /**
     * A custom objective type that the first_steps task counts; it must be registered before any
     * record call.
     */
    private static final Identifier COLLECT = Identifier.parse("antos:collect");
    private static final Identifier FIRST_STEPS = Identifier.parse("antos:first_steps");

    @TempDir
    Path dir;

    /**
     * Parses rewards under a fixed source id. The strict test below checks that errors name this
     * id, "test:rewards".
     */
    private static List<ComputerGuideData.TaskReward> parse(String json, boolean strict) {
        return ComputerGuideData.parseRewards(Identifier.parse("test:rewards"), JsonParser.parseString(json), strict);
    }

    @Test
    void rewardsEncodeToWhatTheyParseFrom() {
        // Lists one reward of each kind, including a nested choice, with bare ids such as 'bread'
        // that must gain the minecraft namespace.
        List<ComputerGuideData.TaskReward> rewards = parse("""
                [{type:'item',item:'bread',count:2},{type:'item_pool',pool:'antos:starter',mode:'choice',count:3},
                 {type:'choice',options:[{title:'a',rewards:[{type:'antcoins',amount:5}]},{title:'b',rewards:[{type:'experience_levels',count:2}]}]},
                 {type:'experience',amount:30},{type:'advancement',target:'story/root'},{type:'effect',target:'speed',count:9},
                 {type:'mail',subject:'hi',body:'there'}]""", true);
        assertEquals(7, rewards.size());
        assertEquals(Identifier.parse("minecraft:bread"), rewards.get(0).itemId());
        assertEquals("choice", rewards.get(1).mode());
        assertEquals(5, rewards.get(2).options().get(0).rewards().get(0).antcoins());
        // Encoding and reparsing must give equal records; the null source id is fine here because
        // strict parsing of valid data never builds an error message.
        assertEquals(rewards, ComputerGuideData.parseRewards(null, ComputerGuideData.encodeRewards(rewards), true));
    }

    @Test
    void badRewardsThrowWhenStrictAndAreDroppedOtherwise() {
        // Covers an unknown type, a zero item count, an invalid pool mode, negative Antcoins, a
        // choice with no options, and an invalid choice nested inside another choice.
        for (String bad : List.of("{type:'gold'}", "{type:'item',item:'bread',count:0}", "{type:'item_pool',pool:'p',mode:'all'}",
                "{type:'antcoins',amount:-1}", "{type:'choice',options:[]}",
                "{type:'choice',options:[{rewards:[{type:'choice',options:[{}]}]}]}")) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () -> parse(bad, true), bad);
            // Every strict error message carries the source id, so a bad data file can be traced
            // from the log.
            assertTrue(error.getMessage().contains("test:rewards"), error.getMessage());
        }
        // When not strict, the unknown 'gold' entry is dropped and the valid mail reward after it
        // is still kept.
        assertEquals(List.of("mail"), parse("[{type:'gold'},{type:'mail'}]", false).stream().map(ComputerGuideData.TaskReward::type).toList());
        // A null JSON element parses to an empty list even in strict mode.
        assertEquals(List.of(), ComputerGuideData.parseRewards(null, null, true));
    }

    @Test
    void customObjectiveCompletesTaskOncePayingOnce() {
        // The guard is needed because registering an id twice throws, as the next test shows, and
        // several tests share the static registry.
        if (!TaskObjectiveRegistry.isRegistered(COLLECT)) TaskObjectiveRegistry.register(COLLECT);
        List<Identifier> completed = new ArrayList<>();
        // Collects every completion event, so the test can show that the task completes exactly
        // once even after extra reports and a second claim.
        ComputerTaskCompletionEvents.register((player, task) -> completed.add(task));
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("tasker5", "secret1");
            game.flush();
            ServerPlayer player = game.player();
            // A computer with no level is enough; record only needs some computer to be present.
            ComputerBlockEntity computer = new ComputerBlockEntity(new BlockPos(0, 64, 0), null);
            assertTrue(TaskObjectiveApi.record(player, computer, COLLECT, Identifier.parse("oak_log"), 2));
            // Progress is per objective in task order: 2 oak logs counted, 0 crafting tables.
            assertEquals(List.of(2, 0), objectives(game));
            // The extra logs and the second table push past what the task needs, but the
            // completion list below still holds first_steps once.
            TaskObjectiveApi.record(player, computer, COLLECT, Identifier.parse("oak_log"), 5);
            TaskObjectiveApi.record(player, computer, COLLECT, Identifier.parse("crafting_table"), 1);
            TaskObjectiveApi.record(player, computer, COLLECT, Identifier.parse("crafting_table"), 1);
            assertEquals(List.of(FIRST_STEPS), completed);
            assertTrue(firstSteps(game).claimable());

            ComputerNetworking.claimTask(FIRST_STEPS);
            game.flush();
            // The answer is the delivered receipt: the pool gave one of its items.
            assertEquals(List.of("item", "item", "antcoins"), ComputerTasksClientState.claim().receipt().stream().map(ComputerGuideData.TaskReward::type).toList());
            // A second claim of the same task is refused with "claim_refused", so the rewards
            // below are paid only once.
            ComputerNetworking.claimTask(FIRST_STEPS);
            game.flush();
            assertEquals("claim_refused", ComputerTasksClientState.claim().error());
            // 2 bread are in the inventory, the item reward that was paid once.
            assertEquals(2, count(player, BuiltInRegistries.ITEM.getValue(Identifier.parse("bread"))));
            UUID account = AnternetAccountHandler.session(player).accountId();
            // 25 Antcoins in the wallet are the antcoins reward; the account had none before the
            // claim.
            assertEquals(25, AntazonServerData.access(game.server()).wallet(account));
            ComputerTasksClientState.TaskRow row = firstSteps(game);
            // The row stays complete but is no longer claimable once paid.
            assertTrue(row.complete() && !row.claimable());
            assertEquals(List.of(FIRST_STEPS), completed);
        }
    }

    @Test
    void objectiveReportsOutsideTheRulesCountNothing() {
        if (!TaskObjectiveRegistry.isRegistered(COLLECT)) TaskObjectiveRegistry.register(COLLECT);
        Identifier type = Identifier.parse("guidetest:dup");
        TaskObjectiveRegistry.register(type);
        // Duplicate registration throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TaskObjectiveRegistry.register(type));
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            ServerPlayer player = game.player();
            ComputerBlockEntity computer = new ComputerBlockEntity(new BlockPos(0, 64, 0), null);
            Identifier log = Identifier.parse("oak_log");
            assertTrue(TaskObjectiveApi.record(player, computer, COLLECT, log, 1)); // signed out: nowhere to count
            AnternetAccountNetworking.createAccount("refused5", "secret1");
            game.flush();
            // An unregistered objective type is refused.
            assertFalse(TaskObjectiveApi.record(player, computer, Identifier.parse("antos:mine"), log, 1));
            // A zero amount, a null computer and a null target are each refused with false.
            assertFalse(TaskObjectiveApi.record(player, computer, COLLECT, log, 0));
            assertFalse(TaskObjectiveApi.record(player, null, COLLECT, log, 1));
            assertFalse(TaskObjectiveApi.record(player, computer, COLLECT, null, 1));
            // Stone is accepted as a report but matches no objective, so both progress values stay
            // 0.
            assertTrue(TaskObjectiveApi.record(player, computer, COLLECT, Identifier.parse("stone"), 1));
            assertEquals(List.of(0, 0), objectives(game));
        }
    }

    @Test
    void installedDiskUnlocksEntryThatLookupThenOpens() throws Exception {
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("lookup5", "secret1");
            game.flush();
            // A new account has no disk-unlocked pages in the client state yet.
            assertEquals(List.of(), ComputerArchiveUnlockClientState.get());
            // The Introduction disk's page is open to a new account, as its Archive shows it.
            assertEquals("1 Look-up for minecraft:oak_planks opens Archive page antos:welcome (matched by lookup).",
                    command(game, "antos lookup oak_planks"));
            // A command result of 1 means the look-up opened something; here the oak_log look-up
            // falls back to the open task that asks for it.
            assertEquals("1 Look-up for minecraft:oak_log opens task antos:first_steps (no unlocked page covers it).",
                    command(game, "antos lookup oak_log"));

            // Creative mode and a phone in slot 0 are set up before the disk is inserted into that
            // slot's phone.
            game.player().setGameMode(ServerPlayer.GameMode.CREATIVE);
            game.player().getInventory().setItem(0, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));
            PhoneDiskInsertPayload.send(0, Identifier.parse("antos:introduction"), false);
            game.flush();
            // Inserting the Introduction disk syncs its unlocked page to the client.
            assertEquals(List.of(Identifier.parse("antos:welcome")), ComputerArchiveUnlockClientState.get());
            // Stone matches neither a page nor a task, so the result is 0.
            assertEquals("0 Look-up for minecraft:stone does nothing: no page covers it, and no open task asks for it.",
                    command(game, "antos lookup stone"));
        }
    }

    @Test
    void lookupNeedsAnAccountAndDisplayCommandsAGamemaster() {
        // Runs with no op flag and no signed-in account: the look-up fails with a message, and the
        // display command errors without printing any validation.
        String out = RunnerHarness.run(dir, "command antos lookup oak_planks", "command antos display validate");
        assertTrue(out.contains("command failed: Look-up for minecraft:oak_planks: no signed-in or Face ID account"), out);
        assertTrue(out.contains("command error: ") && !out.contains("Display validation"), out);
    }

    @Test
    void displayValidateReportsABrokenDisplay() throws Exception {
        // The shipped data validates cleanly under --op in its own world folder.
        assertTrue(RunnerHarness.run(dir.resolve("shipped"), List.of("--op"), "command antos display validate")
                .contains("command: Display validation: 0 diagnostics"));
        // Loaded from this test's own classpath folder for this run only, so no other test's reload sees it.
        Path classes = Path.of(GuideJobsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path namespace = classes.resolve("data/guidetest");
        // Records the topmost folder this test creates: only data/guidetest if a data folder
        // already existed, otherwise all of data. Cleanup then removes exactly that folder.
        Path created = Files.exists(classes.resolve("data")) ? namespace : classes.resolve("data");
        Files.createDirectories(namespace.resolve("computer/display"));
        try {
            // The width of 5000 makes this the broken display, and the error line below names it
            // as guidetest:broken.
            Files.writeString(namespace.resolve("computer/display/broken.json"), "{\"width\": 5000, \"elements\": []}");
            // A tank smaller than the default amount, with no amount given, is valid: it shows full.
            Files.writeString(namespace.resolve("computer/display/tank.json"), "{\"elements\": [{\"type\": \"fluid\", \"capacity\": 500}]}");
            String out = RunnerHarness.run(dir.resolve("broken"), List.of("--op"), "command antos display validate");
            // Exactly one diagnostic is reported, so the tank file adds none.
            assertTrue(out.contains("command: Display validation: 1 diagnostics"), out);
            assertTrue(out.contains("command: error guidetest:broken "), out);
        } finally {
            try (Stream<Path> files = Files.walk(created)) {
                // Reverse path order deletes files before their folders, so each folder is already
                // empty when it is deleted.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    /** Runs a command as the player: its result, a space and its last feedback line. */
    private static String command(RunnerHarness.Game game, String text) throws Exception {
        // getLast throws if the command gave no feedback, which fails the test rather than
        // returning a partial string.
        List<String> feedback = new ArrayList<>();
        int result = game.server().getCommands().execute(text,
                CommandSourceStack.forPlayer(game.player(), line -> feedback.add(line.message().getString())));
        return result + " " + feedback.getLast();
    }

    private static ComputerTasksClientState.TaskRow firstSteps(RunnerHarness.Game game) {
        // The fresh request token lets the client accept this reply; the flush delivers it before
        // the rows are read.
        ComputerNetworking.requestTasks(ComputerTasksClientState.requestToken());
        game.flush();
        // Throws if the task list has no first_steps row.
        return ComputerTasksClientState.get().stream().filter(row -> row.id().equals(FIRST_STEPS.toString())).findFirst().orElseThrow();
    }

    private static List<Integer> objectives(RunnerHarness.Game game) {
        // Lists progress values in the task's objective order, as [logs, tables].
        return firstSteps(game).objectives().stream().map(ComputerTasksClientState.TaskObjective::progress).toList();
    }

    /**
     * Sums one item's count across every inventory slot, so split stacks still total correctly.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }
}
