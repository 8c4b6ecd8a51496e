/*
 * Sends live notifications through ComputerAccessHandler for new mail and completed guide
 * objectives. For mail, notify skips "silent" messages and asks AntmailServerData for the online
 * players tied to the recipient. It alerts only players who have an Anternet session or carry an
 * Antroid phone. The message's notification string picks the sound. Blank, "normal" or unparseable
 * values give the note-block chime, and other ids resolve through the sound registry.
 */
package com.eltelio.antos.content.antmail;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.ComputerAccessHandler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

/**
 * Notification recipient lookup and platform delivery.
 */
public final class AntmailNotifier {
    private AntmailNotifier() {
    }

    /**
     * Notifies currently online eligible recipients.
     */
    public static void notify(MinecraftServer server, AntmailMessage message) {
        // notification() must not be null, because equals is called on it directly.
        if (server == null || message == null
                || message.notification().equals("silent")) {
            return;
        }
        for (ServerPlayer player : AntmailServerData.access(server)
        .onlinePlayersFor(server, message.recipient())) {
            // Only players with an Anternet session or a phone get a live alert.
            if (AnternetAccountHandler.session(player) == null
            && !carriesPhone(player)) {
                continue;
            }
            // The mail notification carries the kind "mail", the sender's display name, the
            // corrupted flag as the text "true" or "false", the sound id, and the sender's avatar
            // item and entity.
            SoundEvent sound = sound(message.notification());
            ComputerAccessHandler.sendNotification(player, "mail",
            message.displaySender(), String.valueOf(message.corrupted()),
            sound == null ? "" : sound.location().toString(),
            message.senderAvatarItem(), message.senderAvatarEntity());
        }
    }

	public static void notifyObjectiveCompleted(ServerPlayer player, ComputerGuideData.Task task, ComputerGuideData.Objective objective) {
		// Objectives whose notifyPlayer is false send nothing. Task notifications always use the
		// chime and send the title and description keys rather than resolved text.
		if (player == null || task == null || objective == null || !objective.notifyPlayer()) return;
		ComputerAccessHandler.sendNotification(player, "task",
				task.titleKey(), objective.descriptionKey(),
				SoundEvents.NOTE_BLOCK_CHIME.value().location().toString(),
				task.iconItem(), task.iconEntity());
	}

    /**
     * Checks whether the inventory contains an Antroid phone.
     */
    private static boolean carriesPhone(ServerPlayer player) {
        Inventory inventory = player.getInventory();
        // Walks every slot index the inventory container reports and stops at the first phone
        // found.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(AntOSObjects.ANTROID_PHONE.get())) {
                return true;
            }
        }
        return false;
    }

    private static SoundEvent sound(String notification) {
        if (notification.isBlank() || notification.equals("normal")) {
            // An empty or "normal" setting falls back to the default chime.
            return SoundEvents.NOTE_BLOCK_CHIME.value();
        }
        Identifier id = Identifier.tryParse(notification);
        if (id == null) {
            // Text that does not parse as an identifier also falls back to the chime rather than
            // failing the notification.
            return SoundEvents.NOTE_BLOCK_CHIME.value();
        }
        // A well-formed but unregistered id, such as "antos:ding", is wrapped in a new
        // variable-range event, so the client still receives that id.
        return BuiltInRegistries.SOUND_EVENT.getOptional(id).orElseGet(
        () -> SoundEvent.createVariableRangeEvent(id));
    }
}
