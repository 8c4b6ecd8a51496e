/*
 * Tests how the mod's blocks and items behave in play. Most tests go through RunnerHarness, which
 * runs a scripted session against a world in a temporary directory and returns its output text.
 * Using the computer or the phone must reach the client opener hooks, and floppies must install
 * disks on both the computer and the phone. Phone disk-insert requests are checked against the
 * player's game mode, the slot, and the disk id. The opener hooks are shared static state, so the
 * test that swaps them puts the originals back afterwards.
 */
package com.eltelio.antos.content;

import static org.junit.jupiter.api.Assertions.*;

import com.eltelio.antos.RunnerHarness;
import com.eltelio.antos.content.client.AntOSClientHooks;
import com.eltelio.antos.content.client.AnternetAccountClientState;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.network.AnternetAccountNetworking;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectJobsTest {
    /**
     * Reads a private static Runnable off AntOSClientHooks by reflection, so the test can put back
     * the real opener once it is done.
     */
    private static Runnable opener(String name) throws ReflectiveOperationException {
        Field field = AntOSClientHooks.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Runnable) field.get(null);
    }

    @Test
    void usingBlockAndPhoneReachesTheirOpenersForThatPlayer(@TempDir Path dir) throws ReflectiveOperationException {
        Runnable computer = opener("computerOpener");
        Runnable phone = opener("phoneOpener");
        List<String> opened = new ArrayList<>();
        AntOSClientHooks.setComputerOpener(() -> opened.add("computer " + Minecraft.getInstance().player.getName().getString()));
        AntOSClientHooks.setPhoneOpener(() -> opened.add("phone " + Minecraft.getInstance().player.getName().getString()));
        try {
            RunnerHarness.run(dir, List.of("--name", "Alex"), "use antos:computer");
            assertEquals(List.of("computer Alex"), opened);
            RunnerHarness.run(dir, List.of("--name", "Alex"), "use antos:antroid_phone");
            assertEquals(List.of("computer Alex", "phone Alex"), opened);
        } finally {
            AntOSClientHooks.setComputerOpener(computer);
            AntOSClientHooks.setPhoneOpener(phone);
        }
    }

    /** Gives the stacks, then creates the account on the computer, used with the empty slot 9. */
    private static List<String> signedInAfter(String name, String... gives) {
        List<String> lines = new ArrayList<>();
        for (String give : gives) lines.add("give " + give);
        // The clicks hit fixed screen positions, so moving the sign-up form's fields breaks every
        // test that uses this script. "tick 5" gives the account reply time to arrive before
        // Escape closes the screen.
        lines.addAll(List.of("slot 9", "use antos:computer", "tick", "click 400 240", "type " + name, "click 400 262",
                "type secret1", "click 532 285", "tick 5", "key Escape"));
        return lines;
    }

    /**
     * Builds the expected line from the same translation keys the game uses, so it matches
     * whatever language is loaded.
     */
    private static String actionBar(String key, String disk) {
        return "action bar: " + Component.translatable(key, Component.translatable("guide.antos.disk." + disk)).getString();
    }

    @Test
    void floppiesUsedOnTheComputerInstallTheirDisks(@TempDir Path dir) {
        // The script relies on the two floppies landing in slots 1 and 2, in the order they are
        // given.
        List<String> lines = signedInAfter("floppyuser", "antos:floppy_disk[antos:floppy_disk=\"antos:introduction\"]",
                "antos:floppy_disk[antos:floppy_disk=\"antos:colony_archive\"]");
        lines.addAll(List.of("slot 1", "use antos:computer", "slot 2", "use antos:computer", "slot 1"));
        String out = RunnerHarness.run(dir, lines.toArray(String[]::new));
        // Only output from the first "> slot 1" echo onward is searched, which skips the sign-up
        // part of the script.
        String used = out.substring(out.indexOf("> slot 1"));
        assertTrue(used.contains(actionBar("computer.antos.disks.install_success", "introduction")), out);
        // The second disk is reported with a different message key than the first, even though
        // both floppies are used the same way.
        assertTrue(used.contains(actionBar("computer.antos.disks.installed_locked", "colony_archive")), out);
        // A floppy used on the computer goes in instead of opening it, and is used up.
        assertFalse(used.contains("screen opened"), out);
        // Reselecting slot 1 at the end shows it empty, so the floppy was used up.
        assertTrue(used.endsWith("selected slot 1: empty\nsaved world " + dir.resolve("world") + " and quit\n"), out);
    }

    @Test
    void floppyClickedOntoThePhoneInSurvivalInstallsItOnce(@TempDir Path dir) {
        // Two introduction floppies share one stack, and the phone is given after them. Each
        // "stack 1 2" then clicks the floppy stack onto the phone.
        List<String> lines = signedInAfter("phonesurvivor", "antos:floppy_disk[antos:floppy_disk=\"antos:introduction\"] 2",
                "antos:antroid_phone");
        lines.addAll(List.of("stack 1 2", "stack 1 2", "slot 1"));
        String out = RunnerHarness.run(dir, lines.toArray(String[]::new));
        assertTrue(out.contains(actionBar("computer.antos.disks.install_success", "introduction")), out);
        assertTrue(out.contains(actionBar("computer.antos.disks.already_installed", "introduction")), out);
        // The first floppy went in; the second, refused, is still in its slot.
        assertTrue(out.contains("selected slot 1: 1 antos:floppy_disk"), out);
    }

    @Test
    void creativeInsertPutsDiskFromGivenSlotAndRefusesBadRequests(@TempDir Path dir) {
        Identifier disk = Identifier.fromNamespaceAndPath("antos", "introduction");
        // No scripted client here: the test drives client networking directly and calls flush() to
        // move packets both ways.
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("phoneuser", "secret1");
            game.flush();
            // Reading the account id only works after the flush has delivered the account reply to
            // the client state.
            UUID account = AnternetAccountClientState.latest().accountId();
            ComputerWorkspaceData data = ComputerWorkspaceData.access(game.server());
            ServerPlayer player = game.player();
            player.getInventory().setItem(3, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));

            // The player starts in survival, so this request must be refused and install nothing.
            PhoneDiskInsertPayload.send(3, disk, false);
            game.flush();
            assertEquals(List.of(), data.profileDisks(account), "survival player");
            player.setGameMode(ServerPlayer.GameMode.CREATIVE);
            // Now in creative, but slot 2 holds no phone, and -1 and the container size are out of
            // range, so all three are refused.
            for (int slot : new int[] {2, -1, player.getInventory().getContainerSize()}) {
                PhoneDiskInsertPayload.send(slot, disk, false);
            }
            // A well-formed id that names no known disk is refused too.
            PhoneDiskInsertPayload.send(3, Identifier.fromNamespaceAndPath("antos", "no_such_disk"), false);
            game.flush();
            // The raw payload carries a string that does not parse as an id. The connection must
            // stay open afterwards instead of being dropped.
            game.connection().send(new PhoneDiskInsertPayload(3, "Not An Id!", false), false);
            game.flush();
            assertTrue(game.connection().isConnected());
            assertEquals(List.of(), data.profileDisks(account));

            PhoneDiskInsertPayload.send(3, disk, false);
            game.flush();
            // Only the valid request installs the disk. Unlike a floppy, the phone is not used up.
            assertEquals(List.of(disk), data.profileDisks(account));
            assertTrue(player.getInventory().getItem(3).is(AntOSObjects.ANTROID_PHONE.get()));
        }
    }
}
