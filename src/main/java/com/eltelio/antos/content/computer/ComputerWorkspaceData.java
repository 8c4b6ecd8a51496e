/*
 * The server's Anternet accounts, kept as the saved data "antos_computer_workspaces". This root
 * file holds each account's ids and names, its salted password hash, hint, Face ID player and
 * forced-change flag. Everything else an account owns lives in its own ComputerAccountShard file,
 * loaded on first use and bound to this data: profile and collected disks, the disk state, reward
 * receipts and the workspace snapshot with the files, the task progress, the desktop state and
 * the claimed task rewards. The mutation epoch rises with every change,
 * so a bound shard notices disk state edited in place. access first moves files that older
 * versions kept at the root of the world's data folder into its antos folder.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.AntOSSavedDataType;
import com.eltelio.antos.content.guide.ComputerGuideData;

import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

public final class ComputerWorkspaceData extends SavedData {
    private static final String ID = "antos_computer_workspaces";
    private static final SavedDataType<ComputerWorkspaceData> TYPE = AntOSSavedDataType.create(ID,
            ComputerWorkspaceData::new, ComputerWorkspaceData::load, ComputerWorkspaceData::save);
    private static final String FILES_TAG = "Files";
    private static final String TASKS_TAG = "Tasks";
    private static final String DESKTOP_TAG = "Desktop";
    private static final String CLAIMED_TASKS_TAG = "ClaimedTaskRewards";
    /** 3 to 16 letters, digits or underscores; the internal username is the lower-case form. */
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static final int MAX_HINT = 64;
    private static final int HASH_ITERATIONS = 50_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Servers whose legacy files were already moved; weak, so a stopped server is dropped. */
    private static final Set<MinecraftServer> MIGRATED = Collections.newSetFromMap(new WeakHashMap<>());

    private final Map<UUID, Account> accounts = new LinkedHashMap<>();
    /** Live file systems by account, read from the shard snapshots on first use. */
    private final Map<UUID, ComputerFileSystem> fileSystems = new HashMap<>();
    /** Live task progress by account, read from the shard snapshots on first use. */
    private final Map<UUID, ComputerTaskProgress> progress = new HashMap<>();
    /** Live desktop states by account, read from the shard snapshots on first use. */
    private final Map<UUID, ComputerDesktopState> desktops = new HashMap<>();
    private final AtomicLong epoch = new AtomicLong();
    private MinecraftServer server;

    public static ComputerWorkspaceData access(MinecraftServer server) {
        synchronized (MIGRATED) {
            if (MIGRATED.add(server) && Files.isDirectory(server.getWorldPath(LevelResource.DATA))) {
                AntOSSavedDataType.migrateLegacyFile(server, ID);
                AntOSSavedDataType.migrateLegacyPrefix(server, "antos_account_");
            }
        }
        ComputerWorkspaceData data = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        data.server = server;
        return data;
    }

    public static boolean validUsername(String username) {
        return username != null && USERNAME.matcher(username).matches();
    }

    /** 4 to 64 characters, none of them control characters. */
    public static boolean validPassword(String password) {
        return password != null && password.length() >= 4 && password.length() <= 64
                && password.chars().noneMatch(Character::isISOControl);
    }

    /**
     * Pure, so the client checks with it too: at most 64 characters once stripped, no control
     * characters, and a hint that is not blank must not contain the password, in any case.
     */
    public static boolean validHint(String hint, String password) {
        String value = hint == null ? "" : hint.strip();
        return value.length() <= MAX_HINT && value.chars().noneMatch(Character::isISOControl)
                && (value.isEmpty() || !value.toLowerCase(Locale.ROOT).contains(password.toLowerCase(Locale.ROOT)));
    }

    public synchronized AccountInfo accountByUsername(String username) {
        String key = username.toLowerCase(Locale.ROOT);
        for (Account account : accounts.values()) {
            if (account.info.username().equals(key)) return account.info;
        }
        return null;
    }

    public synchronized Collection<AccountInfo> accounts() {
        return accounts.values().stream().map(account -> account.info).toList();
    }

    public synchronized AccountInfo account(UUID id) {
        Account account = accounts.get(id);
        return account == null ? null : account.info;
    }

    /** The account's hint, "" when it has none. */
    public synchronized String hint(UUID id) {
        Account account = accounts.get(id);
        return account == null ? "" : account.hint;
    }

    /** The player whose face is linked to the account, or null. */
    public synchronized UUID faceIdPlayer(UUID id) {
        Account account = accounts.get(id);
        return account == null ? null : account.faceIdPlayer;
    }

    /** The account the player's face is linked to, or null. */
    public synchronized AccountInfo faceIdAccount(UUID player) {
        for (Account account : accounts.values()) {
            if (player.equals(account.faceIdPlayer)) return account.info;
        }
        return null;
    }

    public synchronized boolean mustChangePassword(UUID id) {
        Account account = accounts.get(id);
        return account != null && account.mustChangePassword;
    }

    /** A new account with a new workspace, or null when the username is taken in any case. */
    public synchronized AccountInfo createAccount(String username, String password) {
        if (accountByUsername(username) != null) return null;
        Account account = new Account(new AccountInfo(UUID.randomUUID(), UUID.randomUUID(),
                username.toLowerCase(Locale.ROOT), username));
        accounts.put(account.info.accountId(), account);
        setPassword(account.info.accountId(), password, false);
        return account.info;
    }

    public synchronized boolean checkPassword(UUID id, String password) {
        Account account = accounts.get(id);
        if (account == null || password == null) return false;
        try {
            return MessageDigest.isEqual(Base64.getDecoder().decode(account.hash),
                    hash(password, Base64.getDecoder().decode(account.salt)));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /** Stores the password under a fresh salt; a temporary one must be changed at the next sign-in. */
    public synchronized boolean setPassword(UUID id, String password, boolean temporary) {
        Account account = accounts.get(id);
        if (account == null) return false;
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        account.salt = Base64.getEncoder().encodeToString(salt);
        account.hash = Base64.getEncoder().encodeToString(hash(password, salt));
        account.mustChangePassword = temporary;
        setDirty();
        return true;
    }

    public synchronized void setHint(UUID id, String hint) {
        Account account = accounts.get(id);
        if (account == null) return;
        account.hint = hint;
        setDirty();
    }

    /** Links the player's face to the account; a face belongs to one account at a time. */
    public synchronized void linkFaceId(UUID id, UUID player) {
        Account target = accounts.get(id);
        if (target == null) return;
        for (Account account : accounts.values()) {
            if (player.equals(account.faceIdPlayer)) account.faceIdPlayer = null;
        }
        target.faceIdPlayer = player;
        setDirty();
    }

    public synchronized void unlinkFaceId(UUID id) {
        Account account = accounts.get(id);
        if (account == null) return;
        account.faceIdPlayer = null;
        setDirty();
    }

    /** A copy of the account's profile disks in the order they were added; empty for an unknown account. */
    public synchronized List<Identifier> profileDisks(UUID id) {
        return accounts.containsKey(id) ? List.copyOf(shard(id).profileDisks) : List.of();
    }

    /** Adds the disk to the profile and to the collected disks; false for an unknown account. */
    public synchronized boolean addProfileDisk(UUID id, Identifier disk) {
        if (!accounts.containsKey(id)) return false;
        ComputerAccountShard shard = shard(id);
        shard.profileDisks.add(disk);
        shard.collectedDisks.add(disk);
        shard.setDirty();
        return true;
    }

    /** Takes the disk out of the profile (an eject); it stays collected. False when it was not in the profile. */
    public synchronized boolean removeProfileDisk(UUID id, Identifier disk) {
        if (!accounts.containsKey(id)) return false;
        ComputerAccountShard shard = shard(id);
        if (!shard.profileDisks.remove(disk)) return false;
        shard.setDirty();
        return true;
    }

    /** The account's live disk state; a detached empty one for an unknown account. */
    public synchronized DiskProfileState diskState(UUID id) {
        return accounts.containsKey(id) ? shard(id).diskState : new DiskProfileState();
    }

    /** True only the first time for an account and disk; the receipt is recorded afterwards. */
    public synchronized boolean claimDiskRewards(UUID id, Identifier disk) {
        if (!accounts.containsKey(id)) return false;
        ComputerAccountShard shard = shard(id);
        if (shard.diskRewardReceipts.putIfAbsent(disk, "") != null) return false;
        shard.setDirty();
        return true;
    }

    public synchronized void recordDiskRewardReceipt(UUID id, Identifier disk, String receipt) {
        if (!accounts.containsKey(id)) return;
        ComputerAccountShard shard = shard(id);
        shard.diskRewardReceipts.put(disk, receipt);
        shard.setDirty();
    }

    /** The recorded reward receipts by disk; empty for an unknown account. */
    public synchronized Map<Identifier, String> diskRewardReceipts(UUID id) {
        return accounts.containsKey(id) ? Map.copyOf(shard(id).diskRewardReceipts) : Map.of();
    }

    /** Every disk the account ever added, in that order; empty for an unknown account. */
    public synchronized List<Identifier> collectedDisks(UUID id) {
        return accounts.containsKey(id) ? List.copyOf(shard(id).collectedDisks) : List.of();
    }

    /**
     * The live task progress of the workspace, read from its account's snapshot on first use and
     * written back by saveWorkspace; a detached empty one for an unknown workspace.
     */
    public synchronized ComputerTaskProgress progress(UUID workspaceId) {
        for (Account account : accounts.values()) {
            if (account.info.workspaceId().equals(workspaceId)) {
                return progress.computeIfAbsent(account.info.accountId(),
                        key -> ComputerTaskProgress.load(shard(key).snapshot.getCompoundOrEmpty(TASKS_TAG)));
            }
        }
        return new ComputerTaskProgress();
    }

    /**
     * A copy of the progress with what the account's activated disks grant: their tasks complete
     * and their entries unlocked, as activation records them. Completion and availability are
     * judged by it.
     */
    public synchronized ComputerTaskProgress effectiveProgress(UUID id, ComputerTaskProgress workspaceProgress) {
        ComputerTaskProgress effective = ComputerTaskProgress.load(workspaceProgress.save());
        if (!accounts.containsKey(id)) return effective;
        for (Identifier diskId : shard(id).diskState.activatedDisks()) {
            ComputerGuideData.Disk disk = ComputerGuideData.disk(diskId);
            if (disk == null) continue;
            disk.tasks().forEach(effective::grant);
            disk.entries().forEach(effective::unlockArchiveEntry);
        }
        return effective;
    }

    public synchronized boolean hasClaimedTaskReward(UUID id, Identifier task) {
        if (!accounts.containsKey(id)) return false;
        ListTag claimed = shard(id).snapshot.getListOrEmpty(CLAIMED_TASKS_TAG);
        for (int index = 0; index < claimed.size(); index++) {
            if (claimed.getStringOr(index, "").equals(task.toString())) return true;
        }
        return false;
    }

    /** True only the first time for an account and task; the claims are kept in the snapshot. */
    public synchronized boolean claimTaskReward(UUID id, Identifier task) {
        if (!accounts.containsKey(id) || hasClaimedTaskReward(id, task)) return false;
        ComputerAccountShard shard = shard(id);
        ListTag claimed = shard.snapshot.getListOrEmpty(CLAIMED_TASKS_TAG);
        claimed.add(StringTag.valueOf(task.toString()));
        shard.snapshot.put(CLAIMED_TASKS_TAG, claimed);
        shard.setDirty();
        return true;
    }

    synchronized ComputerDesktopState desktop(UUID id) {
        return desktops.computeIfAbsent(id, key -> ComputerDesktopState.load(shard(key).snapshot.getCompoundOrEmpty(DESKTOP_TAG)));
    }

    synchronized ComputerFileSystem fileSystem(UUID id) {
        return fileSystems.computeIfAbsent(id, key -> ComputerFileSystem.load(shard(key).snapshot.getCompoundOrEmpty(FILES_TAG)));
    }

    /** Writes the account's live workspace into its shard snapshot. */
    synchronized void saveWorkspace(UUID id) {
        ComputerFileSystem files = fileSystems.get(id);
        ComputerTaskProgress tasks = progress.get(id);
        ComputerDesktopState desktop = desktops.get(id);
        if (files == null && tasks == null && desktop == null || !accounts.containsKey(id)) return;
        ComputerAccountShard shard = shard(id);
        if (files != null) shard.snapshot.put(FILES_TAG, files.save());
        if (tasks != null) shard.snapshot.put(TASKS_TAG, tasks.save());
        if (desktop != null) shard.snapshot.put(DESKTOP_TAG, desktop.save());
        shard.setDirty();
    }

    /** Saves every changed saved data now and tells whether the accounts file on disk is current. */
    public boolean saveNow() {
        server.overworld().getDataStorage().saveAndJoin();
        return AntOSSavedDataType.isWritten(server, ID, save(new CompoundTag()));
    }

    @Override
    public void setDirty(boolean dirty) {
        super.setDirty(dirty);
        if (dirty) touch();
    }

    void touch() {
        epoch.incrementAndGet();
    }

    long mutationEpoch() {
        return epoch.get();
    }

    private ComputerAccountShard shard(UUID id) {
        ComputerAccountShard shard = server.overworld().getDataStorage()
                .computeIfAbsent(ComputerAccountShard.type(ComputerAccountShard.dataId(id)));
        shard.bind(this);
        return shard;
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("PBKDF2 is not available", exception);
        }
    }

    /** Rows with an unreadable id are skipped. */
    private static ComputerWorkspaceData load(CompoundTag tag) {
        ComputerWorkspaceData data = new ComputerWorkspaceData();
        ListTag rows = tag.getListOrEmpty("Accounts");
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.getCompoundOrEmpty(index);
            try {
                Account account = new Account(new AccountInfo(UUID.fromString(row.getStringOr("Id", "")),
                        UUID.fromString(row.getStringOr("Workspace", "")), row.getStringOr("Username", ""),
                        row.getStringOr("DisplayUsername", "")));
                account.salt = row.getStringOr("Salt", "");
                account.hash = row.getStringOr("Hash", "");
                account.hint = row.getStringOr("Hint", "");
                String face = row.getStringOr("FaceId", "");
                account.faceIdPlayer = face.isEmpty() ? null : UUID.fromString(face);
                account.mustChangePassword = row.getBooleanOr("MustChangePassword", false);
                data.accounts.put(account.info.accountId(), account);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }

    private synchronized CompoundTag save(CompoundTag tag) {
        ListTag rows = new ListTag();
        for (Account account : accounts.values()) {
            CompoundTag row = new CompoundTag();
            row.putString("Id", account.info.accountId().toString());
            row.putString("Workspace", account.info.workspaceId().toString());
            row.putString("Username", account.info.username());
            row.putString("DisplayUsername", account.info.displayUsername());
            row.putString("Salt", account.salt);
            row.putString("Hash", account.hash);
            row.putString("Hint", account.hint);
            row.putString("FaceId", account.faceIdPlayer == null ? "" : account.faceIdPlayer.toString());
            row.putBoolean("MustChangePassword", account.mustChangePassword);
            rows.add(row);
        }
        tag.put("Accounts", rows);
        return tag;
    }

    /** username is the lower-case internal name (mail address, lookups); displayUsername keeps the case given. */
    public record AccountInfo(UUID accountId, UUID workspaceId, String username, String displayUsername) {
    }

    private static final class Account {
        private final AccountInfo info;
        private String salt = "";
        private String hash = "";
        private String hint = "";
        private UUID faceIdPlayer;
        private boolean mustChangePassword;

        private Account(AccountInfo info) {
            this.info = info;
        }
    }
}
