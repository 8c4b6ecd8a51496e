/*
 * Carries a client request to place a floppy disk, given by its identifier string, into the
 * AntroidPhone held in a given inventory slot, along with a redeemed flag. The client-side hooks
 * are injected through setSender and setCreativeInventoryCheck. A null value falls back to a no-op
 * sender or a check that always returns false. On the server, handle validates the request, builds
 * a floppy stack carrying the disk id, and passes it to AntroidPhoneItem.insertDisk.
 */
package com.eltelio.antos.content.network;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.item.AntroidPhoneItem;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Creative-only request to place a disk in the AntroidPhone occupying a selected inventory slot. */
public record PhoneDiskInsertPayload(int slot, String diskId, boolean redeemed) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PhoneDiskInsertPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("antos", "phone_disk_insert"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhoneDiskInsertPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PhoneDiskInsertPayload::slot,
            ByteBufCodecs.stringUtf8(256), PhoneDiskInsertPayload::diskId,
            ByteBufCodecs.BOOL, PhoneDiskInsertPayload::redeemed,
            PhoneDiskInsertPayload::new);

    private static Consumer<CustomPacketPayload> sender = payload -> {};
    private static BooleanSupplier creativeInventoryOpen = () -> false;

    public static void setSender(Consumer<CustomPacketPayload> value) {
        sender = value == null ? payload -> {} : value;
    }

    public static void setCreativeInventoryCheck(BooleanSupplier value) {
        creativeInventoryOpen = value == null ? () -> false : value;
    }

    public static boolean creativeInventoryOpen() {
        return creativeInventoryOpen.getAsBoolean();
    }

    /**
     * The Identifier travels as its string form and is parsed again on the server.
     */
    public static void send(int slot, Identifier diskId, boolean redeemed) {
        sender.accept(new PhoneDiskInsertPayload(slot, diskId.toString(), redeemed));
    }

    public static void handle(ServerPlayer player, PhoneDiskInsertPayload payload) {
        // Ignores requests from non-creative players and slot indices outside the inventory, so
        // getItem is only called with a valid index.
        if (!player.isCreative() || payload.slot() < 0 || payload.slot() >= player.getInventory().getContainerSize()) return;
        ItemStack phone = player.getInventory().getItem(payload.slot());
        if (!phone.is(AntOSObjects.ANTROID_PHONE.get())) return;
        // A malformed id string makes tryParse return null, and the request is then silently
        // dropped.
        Identifier diskId = Identifier.tryParse(payload.diskId());
        if (diskId == null) return;
        ItemStack floppy = new ItemStack(AntOSObjects.FLOPPY_DISK.get());
        floppy.set(AntOSObjects.FLOPPY_DISK_COMPONENT.get(), diskId);
        AntroidPhoneItem.insertDisk(player, phone, floppy, payload.redeemed());
        // Pushes the changed inventory contents to the client right away.
        player.inventoryMenu.broadcastChanges();
    }

    @Override
    public CustomPacketPayload.Type<PhoneDiskInsertPayload> type() {
        return TYPE;
    }
}
