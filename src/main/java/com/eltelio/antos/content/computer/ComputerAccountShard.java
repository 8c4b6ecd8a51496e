/*
 * Stores one account's saved data under the id "antos_account_<uuid>": a snapshot tag, profile and
 * collected disk ids, a DiskProfileState and disk reward receipts. After bind, the owning
 * ComputerWorkspaceData is the lock for reads and writes, and its mutation epoch drives dirty
 * detection; an unbound shard locks on itself. Once awaitPersist is called, the next save keeps a
 * copy of the encoded tag. confirmPersisted later checks that exactly that tag reached storage.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.AntOSSavedDataType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class ComputerAccountShard extends SavedData {
    static final String SNAPSHOT_TAG = "Snapshot";
    static final String DISKS_TAG = "Disks";
    static final String COLLECTED_DISKS_TAG = "CollectedDisks";
    static final String DISK_STATE_TAG = "DiskState";
    static final String DISK_REWARDS_TAG = "DiskRewards";
    /**
     * Creates one SavedDataType per data id on demand and reuses it, so repeated lookups for an
     * account share the same type.
     */
    private static final Map<String, SavedDataType<ComputerAccountShard>> TYPES = new ConcurrentHashMap<>();

    static SavedDataType<ComputerAccountShard> type(String id) {
        return TYPES.computeIfAbsent(id, key -> AntOSSavedDataType.create(key, ComputerAccountShard::new,
                ComputerAccountShard::decode, (data, tag) -> data.save(tag, null)));
    }

    final Set<Identifier> profileDisks = new LinkedHashSet<>();
    final Set<Identifier> collectedDisks = new LinkedHashSet<>();
    final Map<Identifier, String> diskRewardReceipts = new LinkedHashMap<>();
    CompoundTag snapshot = new CompoundTag();
    DiskProfileState diskState = new DiskProfileState();
    /**
     * Holds the encoded disk state as of the last load or save. isDirty compares against it to
     * catch in-place diskState changes that never called setDirty.
     */
    private CompoundTag savedDiskState = diskState.save();
    private ComputerWorkspaceData owner;
    /**
     * Last owner epoch seen by isDirty; the initial -1 makes the first check compare the state.
     */
    private long checkedEpoch = -1L;
    /**
     * True once the shard was loaded from storage or a write was confirmed; confirmPersisted reads
     * these fields outside any lock.
     */
    private volatile boolean persisted;
    private volatile CompoundTag encoded;
    private volatile boolean awaitingPersist;

    static String dataId(UUID accountId) {
        return "antos_account_" + accountId;
    }

    void bind(ComputerWorkspaceData owner) {
        this.owner = owner;
    }

    boolean persisted() {
        return persisted;
    }

    void awaitPersist() {
        awaitingPersist = true;
    }

    /**
     * Returns true at once if already persisted. Returns false while no awaited save has produced
     * an encoded tag, or when there is no server. When the stored data matches, it drops the
     * retained copy.
     */
    boolean confirmPersisted(MinecraftServer server, String id) {
        CompoundTag expected = encoded;
        if (persisted || expected == null || server == null) return persisted;
        if (AntOSSavedDataType.isWritten(server, id, expected)) {
            persisted = true;
            encoded = null;
        }
        return persisted;
    }

    private Object lock() {
        return owner == null ? this : owner;
    }

    /**
     * A decoded shard came from storage, so it starts out persisted.
     */
    private static ComputerAccountShard decode(CompoundTag tag) {
        ComputerAccountShard shard = load(tag, null);
        shard.persisted = true;
        return shard;
    }

    /**
     * Disk ids that fail to parse are skipped one by one, and every profile disk also counts as
     * collected. If the tag has no DiskState at all, the new state is seeded from the collected
     * disks. Reward entries with an unparsable disk id are dropped.
     */
    static ComputerAccountShard load(CompoundTag tag, HolderLookup.Provider registries) {
        ComputerAccountShard shard = new ComputerAccountShard();
        shard.snapshot = tag.getCompoundOrEmpty(SNAPSHOT_TAG).copy();
        ListTag disks = tag.getListOrEmpty(DISKS_TAG);
        for (int i = 0; i < disks.size(); i++) {
            try {
                shard.profileDisks.add(Identifier.parse(disks.getStringOr(i, "")));
            } catch (RuntimeException ignored) {
            }
        }
        shard.collectedDisks.addAll(shard.profileDisks);
        ListTag collected = tag.getListOrEmpty(COLLECTED_DISKS_TAG);
        for (int i = 0; i < collected.size(); i++) {
            try {
                shard.collectedDisks.add(Identifier.parse(collected.getStringOr(i, "")));
            } catch (RuntimeException ignored) {
            }
        }
        shard.diskState = DiskProfileState.load(tag.getCompoundOrEmpty(DISK_STATE_TAG));
        if (!tag.contains(DISK_STATE_TAG)) shard.diskState.seed(List.copyOf(shard.collectedDisks));
        shard.savedDiskState = shard.diskState.save();
        ListTag rewards = tag.getListOrEmpty(DISK_REWARDS_TAG);
        for (int i = 0; i < rewards.size(); i++) {
            CompoundTag reward = rewards.getCompoundOrEmpty(i);
            try {
                shard.diskRewardReceipts.put(Identifier.parse(reward.getStringOr("Disk", "")), reward.getStringOr("Receipt", ""));
            } catch (RuntimeException ignored) {
            }
        }
        return shard;
    }

    @Override
    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
        if (dirty && owner != null) owner.touch();
    }

    /**
     * When bound, the disk state is re-encoded and compared only after the owner's epoch has moved
     * since the last check. When unbound, the computed epoch always differs from checkedEpoch, so
     * it compares on every call. A changed disk state marks the shard dirty.
     */
    @Override
    public boolean isDirty() {
        if (super.isDirty()) return true;
        synchronized (lock()) {
            long epoch = owner == null ? checkedEpoch + 1L : owner.mutationEpoch();
            if (epoch == checkedEpoch) return false;
            checkedEpoch = epoch;
            if (diskState.save().equals(savedDiskState)) return false;
            super.setDirty(true);
            return true;
        }
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        synchronized (lock()) {
            write(tag);
            // Records what was just written, so isDirty compares against the stored version.
            savedDiskState = tag.getCompoundOrEmpty(DISK_STATE_TAG).copy();
            // Captures the encoded tag only while a persist is awaited and not yet confirmed.
            if (awaitingPersist && !persisted) encoded = tag.copy();
        }
        return tag;
    }

    CompoundTag write(CompoundTag tag) {
        synchronized (lock()) {
            // Stores the snapshot tag itself, not a copy, so the written tag shares it with the
            // shard.
            tag.put(SNAPSHOT_TAG, snapshot);
            tag.put(DISKS_TAG, strings(profileDisks));
            tag.put(COLLECTED_DISKS_TAG, strings(collectedDisks));
            tag.put(DISK_STATE_TAG, diskState.save());
            ListTag rewards = new ListTag();
            diskRewardReceipts.forEach((id, receipt) -> {
                CompoundTag reward = new CompoundTag();
                reward.putString("Disk", id.toString());
                reward.putString("Receipt", receipt);
                rewards.add(reward);
            });
            tag.put(DISK_REWARDS_TAG, rewards);
        }
        return tag;
    }

    private static ListTag strings(Set<Identifier> values) {
        ListTag list = new ListTag();
        for (Identifier value : values) list.add(StringTag.valueOf(value.toString()));
        return list;
    }
}
