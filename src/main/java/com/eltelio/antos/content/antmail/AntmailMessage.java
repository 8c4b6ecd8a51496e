/*
 * One Antmail message: a random id, sender and recipient, subject, body, the overworld game time
 * it was sent at, the attached AntPaint drawings (kept as Base64 .antpaint bytes) and the read
 * flag. The presentation fields say how the sender is shown and heard: the notification sound
 * ("" or "normal" for the chime, "silent" for none, or a sound id), the display name, whether the
 * sender shows as corrupted, and the avatar item and entity. A new message shows the sender's
 * username with no avatar until setPresentation changes it.
 */
package com.eltelio.antos.content.antmail;

import com.eltelio.antos.content.computer.paint.AntPaintFile;
import com.eltelio.antos.content.computer.paint.AntPaintFileCodec;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public final class AntmailMessage {
    private final String id;
    private final AntmailAddress sender;
    private final AntmailAddress recipient;
    private final String subject;
    private final String body;
    private final long gameTime;
    private final List<String> attachments;
    private boolean read;
    private String notification = "";
    private String displaySender;
    private boolean corrupted;
    private String senderAvatarItem = "";
    private String senderAvatarEntity = "";

    private AntmailMessage(String id, AntmailAddress sender, AntmailAddress recipient, String subject, String body,
            long gameTime, List<String> attachments) {
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        this.subject = subject;
        this.body = body;
        this.gameTime = gameTime;
        this.attachments = attachments;
        this.displaySender = sender.username();
    }

    public static AntmailMessage create(AntmailAddress from, AntmailAddress to, String subject, String body,
            long gameTime, List<AntPaintFile> attachments) {
        List<String> encoded = new ArrayList<>();
        for (AntPaintFile file : attachments) {
            encoded.add(Base64.getEncoder().encodeToString(AntPaintFileCodec.encode(file)));
        }
        return new AntmailMessage(UUID.randomUUID().toString(), from, to, subject, body, gameTime, encoded);
    }

    public void setPresentation(String notification, String displaySender, boolean corrupted, String senderAvatarItem) {
        this.notification = notification == null ? "" : notification;
        this.displaySender = displaySender == null || displaySender.isBlank() ? sender.username() : displaySender;
        this.corrupted = corrupted;
        this.senderAvatarItem = senderAvatarItem == null ? "" : senderAvatarItem;
    }

    public String id() {
        return id;
    }

    public AntmailAddress sender() {
        return sender;
    }

    public AntmailAddress recipient() {
        return recipient;
    }

    boolean read() {
        return read;
    }

    void markRead() {
        read = true;
    }

    public String notification() {
        return notification;
    }

    public String displaySender() {
        return displaySender;
    }

    public boolean corrupted() {
        return corrupted;
    }

    public String senderAvatarItem() {
        return senderAvatarItem;
    }

    public String senderAvatarEntity() {
        return senderAvatarEntity;
    }

    /** The whole message, or without the body and drawings (with a Drawing flag instead) for a mailbox listing. */
    public CompoundTag toTag(boolean content) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("From", sender.username());
        tag.putString("To", recipient.username());
        tag.putString("Subject", subject);
        tag.putLong("Time", gameTime);
        tag.putBoolean("Read", read);
        tag.putString("Notification", notification);
        tag.putString("DisplaySender", displaySender);
        tag.putBoolean("Corrupted", corrupted);
        tag.putString("SenderAvatarItem", senderAvatarItem);
        tag.putString("SenderAvatarEntity", senderAvatarEntity);
        if (content) {
            tag.putString("Body", body);
            ListTag drawings = new ListTag();
            attachments.forEach(drawing -> drawings.add(StringTag.valueOf(drawing)));
            tag.put("Attachments", drawings);
        } else {
            tag.putBoolean("Drawing", !attachments.isEmpty());
        }
        return tag;
    }

    /** Reads a whole message; an unreadable address throws. */
    static AntmailMessage fromTag(CompoundTag tag) {
        List<String> attachments = new ArrayList<>();
        ListTag drawings = tag.getListOrEmpty("Attachments");
        for (int index = 0; index < drawings.size(); index++) {
            attachments.add(drawings.getStringOr(index, ""));
        }
        AntmailMessage message = new AntmailMessage(tag.getStringOr("Id", UUID.randomUUID().toString()),
                AntmailAddress.ofUsername(tag.getStringOr("From", "")), AntmailAddress.ofUsername(tag.getStringOr("To", "")),
                tag.getStringOr("Subject", ""), tag.getStringOr("Body", ""), tag.getLongOr("Time", 0L), attachments);
        message.read = tag.getBooleanOr("Read", false);
        message.notification = tag.getStringOr("Notification", "");
        message.displaySender = tag.getStringOr("DisplaySender", message.sender.username());
        message.corrupted = tag.getBooleanOr("Corrupted", false);
        message.senderAvatarItem = tag.getStringOr("SenderAvatarItem", "");
        message.senderAvatarEntity = tag.getStringOr("SenderAvatarEntity", "");
        return message;
    }
}
