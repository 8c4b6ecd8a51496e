/*
 * The client's copy of its Antmail replies (AntmailAnternetResultPayloads from
 * AntmailServerHandler). get is the latest reply of any kind, a new object per reply, so a waiting
 * screen can tell its answer by identity; getMailbox is the latest reply that carried the mailbox
 * listing. The profiles every reply carries are kept by address. A reply whose data cannot be
 * read still counts as the latest. All of it belongs to one account, so it is cleared when the
 * signed-in workspace changes and on disconnect.
 */
package com.eltelio.antos.content.client;

import com.eltelio.antos.content.antmail.AntmailProfile;
import com.eltelio.antos.content.antmail.AntmailWire;
import com.eltelio.antos.content.network.AntmailAnternetResultPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

public final class AntmailClientState {
    private static final Map<String, AntmailProfile> PROFILES = new HashMap<>();
    private static AntmailAnternetResultPayload latest;
    private static AntmailAnternetResultPayload mailbox;

    private AntmailClientState() {
    }

    public static void update(AntmailAnternetResultPayload payload) {
        latest = payload;
        if (payload.data().isEmpty()) return;
        CompoundTag tag;
        try {
            tag = AntmailWire.decodeTag(payload.data());
        } catch (RuntimeException exception) {
            return;
        }
        if (tag.contains("Messages")) mailbox = payload;
        CompoundTag profiles = tag.getCompoundOrEmpty("Profiles");
        for (String address : profiles.keySet()) {
            PROFILES.put(address, AntmailProfile.fromTag(profiles.getCompoundOrEmpty(address)));
        }
    }

    public static AntmailAnternetResultPayload get() {
        return latest;
    }

    public static AntmailAnternetResultPayload getMailbox() {
        return mailbox;
    }

    public static AntmailProfile getProfile(String address) {
        return PROFILES.get(address);
    }

    public static void clear() {
        latest = null;
        mailbox = null;
        PROFILES.clear();
    }
}
