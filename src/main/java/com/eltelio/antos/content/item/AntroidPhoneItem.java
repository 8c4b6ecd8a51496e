/*
 * The Antroid phone. Using it opens the computer in phone form for the player who used it, through
 * the opener the client start put into AntOSClientHooks. A floppy put into the phone installs its
 * disk in the workspace of the account the player is signed into, as a computer would; an installed
 * disk uses the floppy up.
 */
package com.eltelio.antos.content.item;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.client.AntOSClientHooks;
import com.eltelio.antos.content.computer.AccountWorkspace;
import com.eltelio.antos.content.computer.ComputerDisks;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.PhoneDiskInsertPayload;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class AntroidPhoneItem extends Item {
    public AntroidPhoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // As with the computer block, only the local player's client runs this branch.
        if (level.isClientSide()) {
            AntOSClientHooks.openPhone();
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * A floppy carrying a disk, clicked onto the phone in an inventory, is put in. The server takes
     * it in through insertDisk; in the creative inventory the client owns the click, so it asks the
     * server with the phone's slot.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot, ClickAction action, Player player, SlotAccess access) {
        Identifier diskId = other.is(AntOSObjects.FLOPPY_DISK.get()) ? other.get(AntOSObjects.FLOPPY_DISK_COMPONENT.get()) : null;
        if (action != ClickAction.PRIMARY || diskId == null) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            insertDisk(serverPlayer, stack, other, false);
        } else if (PhoneDiskInsertPayload.creativeInventoryOpen()) {
            PhoneDiskInsertPayload.send(slot.getContainerSlot(), diskId, false);
        }
        return true;
    }

    /**
     * Does nothing unless phone is a phone, floppy a floppy carrying a disk id, and the player is
     * signed in; ComputerDisks.install then checks the disk and tells the player the outcome.
     * redeemed marks a copy whose consumable rewards count as spent.
     */
    public static void insertDisk(ServerPlayer player, ItemStack phone, ItemStack floppy, boolean redeemed) {
        Identifier diskId = floppy.get(AntOSObjects.FLOPPY_DISK_COMPONENT.get());
        if (!phone.is(AntOSObjects.ANTROID_PHONE.get()) || !floppy.is(AntOSObjects.FLOPPY_DISK.get()) || diskId == null) return;
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        if (account == null) return;
        if (ComputerDisks.install(player, new AccountWorkspace(player, account), diskId, redeemed) == ComputerDisks.InstallResult.INSTALLED) {
            floppy.shrink(1);
        }
    }
}
