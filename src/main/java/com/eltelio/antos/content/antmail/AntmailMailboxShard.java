/*
 * Stores one user's mailbox as Minecraft saved data, with one cached SavedDataType per id so that
 * repeated lookups reuse the same type. load rebuilds the mailbox from the "Mailbox" tag, and save
 * writes it back only when a mailbox exists. A caller that needs to know a write reached disk
 * calls awaitPersist before the save. save then keeps a copy of the encoded tag, and
 * confirmPersisted checks that copy against the written data until it matches.
 */
package com.eltelio.antos.content.antmail;

import com.eltelio.antos.content.AntOSSavedDataType;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved data holding a single user's mailbox. */
public final class AntmailMailboxShard extends SavedData {
    private static final String PREFIX = "antos_mailbox_";
    /**
     * Keyed by saved-data id. computeIfAbsent gives each id a single SavedDataType, even when
     * calls run at the same time.
     */
    private static final Map<String, SavedDataType<AntmailMailboxShard>> TYPES
            = new ConcurrentHashMap<>();
    /**
     * Set to true by a load that read a mailbox, or by a successful confirmPersisted. No method
     * here sets it back to false.
     */
    private volatile boolean persisted;
    private volatile boolean awaitingPersist;
    /**
     * Copy of the last saved tag, taken only while awaiting and unconfirmed. It is cleared once
     * the write is confirmed.
     */
    private volatile CompoundTag encoded;

    private AntmailMailbox mailbox;

    static SavedDataType<AntmailMailboxShard> type(String id) {
        // The load and save lambdas pass null registries, which neither method reads.
        return TYPES.computeIfAbsent(id, key -> AntOSSavedDataType.create(key,
                AntmailMailboxShard::new,
                tag -> AntmailMailboxShard.load(tag, null),
                (shard, tag) -> shard.save(tag, null)));
    }

    static String key(AntmailAddress address) {
        // Lowercases with Locale.ROOT, then replaces every character outside a-z, 0-9 and
        // underscore. For example, "Bob.Smith" becomes "antos_mailbox_bob_smith", and "a.b" and
        // "a-b" share the same key.
        return PREFIX + address.username().toLowerCase(
                Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    public static AntmailMailboxShard load(
            CompoundTag tag, HolderLookup.Provider registries) {
        AntmailMailboxShard shard = new AntmailMailboxShard();
        if (tag.contains("Mailbox")) {
            try {
                shard.mailbox = AntmailMailbox.fromTag(
                        tag.getCompoundOrEmpty("Mailbox"));
            } catch (RuntimeException exception) {
                // Fails the load: an empty mailbox in its place would be saved over the stored mail.
                throw new IllegalStateException("Unreadable Antmail mailbox", exception);
            }
        }
        // Data read back from a tag already exists on disk, so it counts as persisted.
        shard.persisted = shard.mailbox != null;
        return shard;
    }

    boolean hasMailbox() {
        return mailbox != null;
    }

    /** Whether the saved data is known to be written. */
    boolean persisted() {
        return persisted;
    }

    /** Makes the next save keep a copy of the encoded tag for confirmation. */
    void awaitPersist() {
        awaitingPersist = true;
    }

    /** Checks whether the kept encoded tag has been written and records the result. */
    boolean confirmPersisted(MinecraftServer server, String id) {
        CompoundTag expected = encoded;
        // Returns the current flag when it is already confirmed, when no encoded copy is kept, or
        // when there is no server to check against.
        if (persisted || expected == null || server == null) {
            return persisted;
        }
        // On a mismatch the flag stays false and encoded is kept, so a later call can check again.
        if (AntOSSavedDataType.isWritten(server, id, expected)) {
            persisted = true;
            encoded = null;
        }
        return persisted;
    }

    AntmailMailbox mailbox(AntmailAddress address) {
        // The address is only used when no mailbox was loaded or set.
        if (mailbox == null) {
            mailbox = new AntmailMailbox(address);
        }
        return mailbox;
    }

    void setMailbox(AntmailMailbox mailbox) {
        this.mailbox = mailbox;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (mailbox != null) {
            tag.put("Mailbox", mailbox.toTag());
            // The copy is taken only after awaitPersist and before confirmation, so the expected
            // value holds exactly what this save produced.
            if (awaitingPersist && !persisted) {
                encoded = tag.copy();
            }
        }
        return tag;
    }
}
