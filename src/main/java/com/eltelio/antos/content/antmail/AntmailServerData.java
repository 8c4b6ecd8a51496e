/*
 * The server's Antmail store. Each user's mailbox lives in its own AntmailMailboxShard file
 * ("antos_mailbox_<username>"), loaded on first use. This root data, "antos_antmail", holds only
 * mailboxes that older versions kept in it: on load each one moves into its user's shard (unless
 * the shard already has a mailbox, which wins) and stays here until the shard's write is confirmed
 * on disk, so a crash in between loses nothing. access also moves files that older versions kept
 * at the root of the world's data folder into its antos folder. deliver stores a message in the
 * recipient's mailbox and alerts the recipient through AntmailNotifier.
 */
package com.eltelio.antos.content.antmail;

import com.eltelio.antos.content.AntOSSavedDataType;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.network.AnternetAccountHandler;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

public final class AntmailServerData extends SavedData {
    private static final String ID = "antos_antmail";
    private static final SavedDataType<AntmailServerData> TYPE = AntOSSavedDataType.create(ID,
            AntmailServerData::new, AntmailServerData::load, AntmailServerData::save);
    /** Servers whose legacy files were already moved; weak, so a stopped server is dropped. */
    private static final Set<MinecraftServer> MIGRATED = Collections.newSetFromMap(new WeakHashMap<>());

    /** Mailboxes still kept here by key, until their shard is confirmed written. */
    private final Map<String, AntmailMailbox> legacy = new LinkedHashMap<>();
    private MinecraftServer server;

    public static AntmailServerData access(MinecraftServer server) {
        synchronized (MIGRATED) {
            if (MIGRATED.add(server) && Files.isDirectory(server.getWorldPath(LevelResource.DATA))) {
                AntOSSavedDataType.migrateLegacyFile(server, ID);
                AntOSSavedDataType.migrateLegacyPrefix(server, "antos_mailbox_");
            }
        }
        AntmailServerData data = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        data.bind(server);
        return data;
    }

    /**
     * The online players tied to the address: those signed in to its account, and those whose face
     * is linked to it by Face ID.
     */
    public List<ServerPlayer> onlinePlayersFor(MinecraftServer server, AntmailAddress address) {
        ComputerWorkspaceData accounts = ComputerWorkspaceData.access(server);
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ComputerWorkspaceData.AccountInfo session = AnternetAccountHandler.session(player);
            ComputerWorkspaceData.AccountInfo face = accounts.faceIdAccount(player.getUUID());
            if (session != null && session.username().equals(address.username())
                    || face != null && face.username().equals(address.username())) {
                players.add(player);
            }
        }
        return players;
    }

    public void deliver(MinecraftServer server, AntmailMessage message) {
        synchronized (this) {
            AntmailMailboxShard shard = shard(message.recipient());
            shard.mailbox(message.recipient()).add(message);
            shard.setDirty();
        }
        AntmailNotifier.notify(server, message);
    }

    /** The saved profile of the address, or null when it has none. */
    public synchronized AntmailProfile profile(AntmailAddress address) {
        AntmailMailboxShard shard = shard(address);
        return shard.hasMailbox() ? shard.mailbox(address).profile() : null;
    }

    public synchronized void setProfile(AntmailAddress address, AntmailProfile profile) {
        AntmailMailboxShard shard = shard(address);
        shard.mailbox(address).setProfile(profile);
        shard.setDirty();
    }

    /** The address's mailbox, empty when it has none yet. */
    public synchronized AntmailMailbox mailbox(AntmailAddress address) {
        AntmailMailboxShard shard = shard(address);
        return shard.hasMailbox() ? shard.mailbox(address) : new AntmailMailbox(address);
    }

    /** Marks the message read and returns it, or null when the mailbox has no such message. */
    public synchronized AntmailMessage read(AntmailAddress address, String id) {
        AntmailMailboxShard shard = shard(address);
        AntmailMessage message = shard.hasMailbox() ? shard.mailbox(address).message(id) : null;
        if (message != null && !message.read()) {
            shard.mailbox(address).markRead(message);
            shard.setDirty();
        }
        return message;
    }

    public synchronized boolean delete(AntmailAddress address, String id) {
        AntmailMailboxShard shard = shard(address);
        if (!shard.hasMailbox() || !shard.mailbox(address).remove(id)) return false;
        shard.setDirty();
        return true;
    }

    /**
     * Hands each legacy mailbox to its shard once, and drops it from here when the shard was
     * loaded with a mailbox of its own or its awaited write reached disk.
     */
    private synchronized void bind(MinecraftServer server) {
        boolean first = this.server != server;
        this.server = server;
        if (legacy.isEmpty()) return;
        boolean changed = false;
        for (var iterator = legacy.entrySet().iterator(); iterator.hasNext(); ) {
            var entry = iterator.next();
            AntmailMailboxShard shard = shard(entry.getKey());
            if (first && !shard.hasMailbox()) {
                shard.setMailbox(entry.getValue());
                shard.awaitPersist();
                shard.setDirty();
            } else if (shard.confirmPersisted(server, entry.getKey())) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) setDirty();
    }

    private AntmailMailboxShard shard(AntmailAddress address) {
        return shard(AntmailMailboxShard.key(address));
    }

    private AntmailMailboxShard shard(String id) {
        return server.overworld().getDataStorage().computeIfAbsent(AntmailMailboxShard.type(id));
    }

    /** Legacy rows that cannot be read are skipped. */
    private static AntmailServerData load(CompoundTag tag) {
        AntmailServerData data = new AntmailServerData();
        ListTag rows = tag.getListOrEmpty("Mailboxes");
        for (int index = 0; index < rows.size(); index++) {
            try {
                AntmailMailbox mailbox = AntmailMailbox.fromTag(rows.getCompoundOrEmpty(index));
                data.legacy.put(AntmailMailboxShard.key(mailbox.address()), mailbox);
            } catch (RuntimeException ignored) {
            }
        }
        return data;
    }

    private synchronized CompoundTag save(CompoundTag tag) {
        if (legacy.isEmpty()) return tag;
        ListTag rows = new ListTag();
        legacy.values().forEach(mailbox -> rows.add(mailbox.toTag()));
        tag.put("Mailboxes", rows);
        return tag;
    }
}
