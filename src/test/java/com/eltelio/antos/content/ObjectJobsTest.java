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
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObjectJobsTest {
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

    @Test
    void creativeInsertPutsDiskFromGivenSlotAndRefusesBadRequests(@TempDir Path dir) {
        Identifier disk = Identifier.fromNamespaceAndPath("antos", "introduction");
        try (RunnerHarness.Game game = RunnerHarness.connect(dir, "Dev", false)) {
            AnternetAccountNetworking.createAccount("phoneuser", "secret1");
            game.flush();
            UUID account = AnternetAccountClientState.latest().accountId();
            ComputerWorkspaceData data = ComputerWorkspaceData.access(game.server());
            ServerPlayer player = game.player();
            player.getInventory().setItem(3, new ItemStack(AntOSObjects.ANTROID_PHONE.get()));

            PhoneDiskInsertPayload.send(3, disk, false);
            game.flush();
            assertEquals(List.of(), data.profileDisks(account), "survival player");
            player.setGameMode(ServerPlayer.GameMode.CREATIVE);
            for (int slot : new int[] {2, -1, player.getInventory().getContainerSize()}) {
                PhoneDiskInsertPayload.send(slot, disk, false);
            }
            PhoneDiskInsertPayload.send(3, Identifier.fromNamespaceAndPath("antos", "no_such_disk"), false);
            game.flush();
            game.connection().send(new PhoneDiskInsertPayload(3, "Not An Id!", false), false);
            game.flush();
            assertTrue(game.connection().isConnected());
            assertEquals(List.of(), data.profileDisks(account));

            PhoneDiskInsertPayload.send(3, disk, false);
            game.flush();
            assertEquals(List.of(disk), data.profileDisks(account));
            assertTrue(player.getInventory().getItem(3).is(AntOSObjects.ANTROID_PHONE.get()));
        }
    }
}
