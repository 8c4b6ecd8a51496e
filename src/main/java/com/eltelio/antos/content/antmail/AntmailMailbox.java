/*
 * One user's mailbox: the owner's address, the messages newest first (at most 100; the oldest
 * goes when a new one arrives past that), the owner's profile (null until they save one) and a
 * version that rises with every change, so a client can tell whether its copy is current. It is
 * stored as the "Mailbox" tag of the owner's AntmailMailboxShard.
 */
package com.eltelio.antos.content.antmail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class AntmailMailbox {
    private static final int LIMIT = 100;

    private final AntmailAddress address;
    private final List<AntmailMessage> messages = new ArrayList<>();
    private AntmailProfile profile;
    private long version;

    public AntmailMailbox(AntmailAddress address) {
        this.address = address;
    }

    AntmailAddress address() {
        return address;
    }

    public List<AntmailMessage> messages() {
        return Collections.unmodifiableList(messages);
    }

    public AntmailMessage message(String id) {
        for (AntmailMessage message : messages) {
            if (message.id().equals(id)) return message;
        }
        return null;
    }

    public AntmailProfile profile() {
        return profile;
    }

    public long version() {
        return version;
    }

    void add(AntmailMessage message) {
        messages.addFirst(message);
        while (messages.size() > LIMIT) messages.removeLast();
        version++;
    }

    boolean remove(String id) {
        boolean removed = messages.removeIf(message -> message.id().equals(id));
        if (removed) version++;
        return removed;
    }

    void markRead(AntmailMessage message) {
        if (message.read()) return;
        message.markRead();
        version++;
    }

    void setProfile(AntmailProfile profile) {
        this.profile = profile;
        version++;
    }

    /** Messages that cannot be read are skipped; an unreadable owner address throws. */
    public static AntmailMailbox fromTag(CompoundTag tag) {
        AntmailMailbox mailbox = new AntmailMailbox(AntmailAddress.ofUsername(tag.getStringOr("Address", "")));
        ListTag rows = tag.getListOrEmpty("Messages");
        for (int index = 0; index < rows.size(); index++) {
            try {
                mailbox.messages.add(AntmailMessage.fromTag(rows.getCompoundOrEmpty(index)));
            } catch (RuntimeException ignored) {
            }
        }
        mailbox.profile = tag.getCompound("Profile").map(AntmailProfile::fromTag).orElse(null);
        mailbox.version = tag.getLongOr("Version", 0L);
        return mailbox;
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Address", address.username());
        ListTag rows = new ListTag();
        messages.forEach(message -> rows.add(message.toTag(true)));
        tag.put("Messages", rows);
        if (profile != null) tag.put("Profile", profile.toTag());
        tag.putLong("Version", version);
        return tag;
    }
}
