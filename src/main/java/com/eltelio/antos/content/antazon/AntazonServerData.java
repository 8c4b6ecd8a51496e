/*
 * The server's Antazon state, kept in the overworld's saved data (data/antos/antos_antazon.dat):
 * each profile's Antcoin wallet, the counters AntazonService keeps (server stock sold, per-player
 * purchases and sales, deal uses) and the accounts that have been shown the Antazon tour. A counter
 * belongs to a period (a Minecraft day or week, or 0 for ever) and reads 0 once its period is over.
 */
package com.eltelio.antos.content.antazon;

import com.eltelio.antos.content.AntOSSavedDataType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AntazonServerData extends SavedData {
    private static final SavedDataType<AntazonServerData> TYPE = AntOSSavedDataType.create("antos_antazon",
            AntazonServerData::new, AntazonServerData::load, AntazonServerData::save);

    private final Map<UUID, Long> wallets = new HashMap<>();
    private final Map<String, Counter> counters = new HashMap<>();
    private final Set<UUID> toured = new HashSet<>();

    public static AntazonServerData access(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public synchronized long wallet(UUID profile) {
        return wallets.getOrDefault(profile, 0L);
    }

    public synchronized void setWallet(UUID profile, long amount) {
        wallets.put(profile, amount);
        setDirty();
    }

    synchronized long count(String key, long period) {
        Counter counter = counters.get(key);
        return counter != null && counter.period() == period ? counter.count() : 0L;
    }

    synchronized void add(String key, long period, long amount) {
        counters.put(key, new Counter(period, count(key, period) + amount));
        setDirty();
    }

    /** True the first time the account opens Antazon since it was last shown or reset the tour. */
    synchronized boolean startTour(UUID account) {
        boolean first = toured.add(account);
        if (first) setDirty();
        return first;
    }

    synchronized void resetTour(UUID account) {
        if (toured.remove(account)) setDirty();
    }

    /** Rows that do not read are skipped. */
    private static AntazonServerData load(CompoundTag tag) {
        AntazonServerData data = new AntazonServerData();
        for (var raw : tag.getListOrEmpty("Wallets")) {
            CompoundTag row = (CompoundTag) raw;
            try {
                data.wallets.put(UUID.fromString(row.getStringOr("Profile", "")), row.getLongOr("Antcoins", 0L));
            } catch (IllegalArgumentException ignored) {
            }
        }
        for (var raw : tag.getListOrEmpty("Counters")) {
            CompoundTag row = (CompoundTag) raw;
            data.counters.put(row.getStringOr("Key", ""), new Counter(row.getLongOr("Period", 0L), row.getLongOr("Count", 0L)));
        }
        for (var raw : tag.getListOrEmpty("Toured")) {
            try {
                data.toured.add(UUID.fromString(((CompoundTag) raw).getStringOr("Account", "")));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    private synchronized CompoundTag save(CompoundTag tag) {
        ListTag wallets = new ListTag();
        this.wallets.forEach((profile, antcoins) -> {
            CompoundTag row = new CompoundTag();
            row.putString("Profile", profile.toString());
            row.putLong("Antcoins", antcoins);
            wallets.add(row);
        });
        tag.put("Wallets", wallets);
        ListTag counters = new ListTag();
        this.counters.forEach((key, counter) -> {
            CompoundTag row = new CompoundTag();
            row.putString("Key", key);
            row.putLong("Period", counter.period());
            row.putLong("Count", counter.count());
            counters.add(row);
        });
        tag.put("Counters", counters);
        ListTag toured = new ListTag();
        for (UUID account : this.toured) {
            CompoundTag row = new CompoundTag();
            row.putString("Account", account.toString());
            toured.add(row);
        }
        tag.put("Toured", toured);
        return tag;
    }

    private record Counter(long period, long count) {
    }
}
