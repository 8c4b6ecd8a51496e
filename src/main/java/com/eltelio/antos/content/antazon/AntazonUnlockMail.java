/*
 * Mails an account what a disk or a terminal command has just unlocked on Antazon: the products and
 * sell prices whose unlock holds now but would not hold without that disk or command. The callers
 * fire on a disk's first activation and on a command's first run only, so each unlock is mailed
 * once. Nothing is sent when nothing new was unlocked or while the Antazon app is off.
 */
package com.eltelio.antos.content.antazon;

import com.eltelio.antos.config.AntOSSettings;
import com.eltelio.antos.content.antmail.AntmailAddress;
import com.eltelio.antos.content.antmail.AntmailMessage;
import com.eltelio.antos.content.antmail.AntmailServerData;
import com.eltelio.antos.content.computer.ComputerWorkspace;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AntazonUnlockMail {
    private static final AntmailAddress SENDER = AntmailAddress.ofUsername("antazon");

    private AntazonUnlockMail() {
    }

    public static void onDiskInstalled(ServerPlayer player, ComputerWorkspace workspace, Identifier disk) {
        mail(player, workspace, "The disk you installed", unlocks -> new AntazonService.Unlocks(unlocks.task(),
                id -> !id.equals(disk) && unlocks.disk().test(id), unlocks.command()));
    }

    public static void onCommandRun(ServerPlayer player, ComputerWorkspace workspace, Identifier command, String input) {
        mail(player, workspace, "The command \"" + input + "\"", unlocks -> new AntazonService.Unlocks(unlocks.task(),
                unlocks.disk(), id -> !id.equals(command) && unlocks.command().test(id)));
    }

    /** without turns the account's unlock test into the one it had before the disk or command. */
    private static void mail(ServerPlayer player, ComputerWorkspace workspace, String cause,
            UnaryOperator<AntazonService.Unlocks> without) {
        if (!AntOSSettings.appEnabled("ANTAZON")) return;
        MinecraftServer server = player.level().getServer();
        ComputerWorkspaceData.AccountInfo account = ComputerWorkspaceData.access(server).account(workspace.workspaceOwner());
        if (account == null) return;
        AntazonService.Unlocks now = AntazonService.Unlocks.of(server, account);
        AntazonService.Unlocks before = without.apply(now);
        Set<String> products = new LinkedHashSet<>();
        for (AntazonData.Product product : AntazonData.products()) {
            if (!product.enabled() || !now.test(product) || before.test(product)) continue;
            String name = Component.translatable(product.name()).getString();
            products.add(product.poolEntry() == null ? name : name.replace("{item}", itemName(product.poolEntry().item())));
        }
        Set<String> prices = new LinkedHashSet<>();
        for (AntazonSellData.Rule rule : AntazonSellData.rules()) {
            if (now.test(rule) && !before.test(rule)) prices.add(itemName(rule.item()) + ": " + rule.value() + " Antcoins each");
        }
        if (products.isEmpty() && prices.isEmpty()) return;
        StringBuilder body = new StringBuilder("Hi " + account.displayUsername() + ",\n\n" + cause + " opened up more of Antazon for you.\n");
        if (!products.isEmpty()) body.append("\nNew in the shop:\n");
        products.forEach(name -> body.append("- ").append(name).append('\n'));
        if (!prices.isEmpty()) body.append("\nAntazon now buys:\n");
        prices.forEach(price -> body.append("- ").append(price).append('\n'));
        body.append("\nOpen Antazon on your computer to have a look.\n\nAntazon");
        AntmailMessage message = AntmailMessage.create(SENDER, AntmailAddress.ofUsername(account.username()),
                "New on Antazon", body.toString(), server.overworld().getGameTime(), List.of());
        message.setPresentation("", "Antazon", false, "");
        AntmailServerData.access(server).deliver(server, message);
    }

    private static String itemName(Identifier item) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(item)).getHoverName().getString();
    }
}
