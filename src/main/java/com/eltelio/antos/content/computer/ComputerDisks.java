/*
 * Installs, unlocks and activates disks for the account a player is signed into on a computer
 * workspace. `install` adds a disk to the account profile and activates it right away unless it is
 * encrypted and not yet unlocked. `decrypt` checks a password under a per-account backoff and then
 * activates. `activate` is the shared step: it grants tasks, archive entries, wallpaper, files,
 * subscriptions and rewards, then saves. `reconcileRewards` runs `activate` again for every usable
 * profile disk. Failed password attempts live in a per-server map whose server keys are held
 * weakly.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.antazon.AntazonUnlockMail;
import com.eltelio.antos.content.guide.ComputerGuideData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.eltelio.antos.content.network.ComputerAccessHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ComputerDisks {
    /**
     * Only the outer map is accessed under its lock; each server's inner HashMap is read and
     * written without synchronization.
     */
    private static final Map<MinecraftServer, Map<UUID, Attempt>> ATTEMPTS = new WeakHashMap<>();

    private ComputerDisks() {
    }

    public static InstallResult install(ServerPlayer player, ComputerWorkspace workspace, Identifier diskId) {
        return install(player, workspace, diskId, false);
    }

    /**
     * Requires the player's session account to own the workspace and match its id. A redeemed copy
     * of a consumable disk counts as spent. The checks run in a fixed order. A spent copy already
     * in the profile is refused. Any other consumable already installed and usable redelivers its
     * rewards through `redeemAgain`. Every other duplicate is reported as already installed.
     */
    public static InstallResult install(ServerPlayer player, ComputerWorkspace workspace, Identifier diskId, boolean redeemedCopy) {
        if (player == null) {
            return InstallResult.INVALID;
        }
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        ComputerGuideData.Disk disk = diskId == null ? null : ComputerDiskData.disk(diskId);
        if (account == null || disk == null || workspace == null || !workspace.canUseFileSystem(player)
                || !account.accountId().equals(workspace.workspaceOwner())
                || !account.workspaceId().equals(workspace.workspaceId())) {
            return InstallResult.INVALID;
        }
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        boolean spent = redeemedCopy && disk.features().consumable();
        if (spent && data.profileDisks(account.accountId()).contains(diskId)) {
            player.sendOverlayMessage(Component.translatable("computer.antos.disks.already_redeemed", Component.translatable(disk.titleKey())));
            return InstallResult.ALREADY_INSTALLED;
        }
        if (data.profileDisks(account.accountId()).contains(diskId) && disk.features().consumable()
                && (!disk.features().encryption().enabled() || data.diskState(account.accountId()).activated(diskId))) {
            redeemAgain(player, account, disk);
            ComputerAccessHandler.refreshAfterDisk(player, workspace);
            player.sendOverlayMessage(Component.translatable("computer.antos.disks.install_success", Component.translatable(disk.titleKey())));
            return InstallResult.INSTALLED;
        }
        if (data.profileDisks(account.accountId()).contains(diskId)) {
            player.sendOverlayMessage(Component.translatable("computer.antos.disks.already_installed", Component.translatable(disk.titleKey())));
            return InstallResult.ALREADY_INSTALLED;
        }
        if (!data.addProfileDisk(account.accountId(), diskId)) {
            return InstallResult.INVALID;
        }
        // Claims the rewards here, before `activate` calls `grantRewards`, which delivers only
        // when its own claim call succeeds.
        if (spent) {
            data.claimDiskRewards(account.accountId(), diskId);
        }
        // An encrypted disk that is not yet unlocked stays installed but inert until `decrypt`
        // succeeds.
        if (!disk.features().encryption().enabled() || data.diskState(account.accountId()).activated(diskId)) {
            activate(player, workspace, account, disk);
        }
        ComputerAccessHandler.refreshAfterDisk(player, workspace);
        // The message is chosen after activation, so it reflects whether the disk actually ended
        // up unlocked.
        player.sendOverlayMessage(Component.translatable(data.diskState(account.accountId()).activated(diskId)
                        ? "computer.antos.disks.install_success" : "computer.antos.disks.installed_locked",
                Component.translatable(disk.titleKey())));
        return InstallResult.INSTALLED;
    }

    /**
     * Only the unlock mail depends on `newlyActivated`, so it is sent just on the first
     * activation. Tasks, archive entries, wallpaper, files, subscriptions and rewards are applied
     * on every call. This relies on `copy` skipping files it has already recorded and on
     * `grantRewards` claiming only once. Paint timestamps use the overworld game time. The
     * workspace and data are saved before rewards are granted.
     */
    private static void activate(ServerPlayer player, ComputerWorkspace workspace, ComputerWorkspaceData.AccountInfo account, ComputerGuideData.Disk disk) {
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        DiskProfileState state = data.diskState(account.accountId());
        boolean newlyActivated = state.activate(disk.id(), disk.category());
        disk.tasks().forEach(workspace.taskProgress()::grant);
        disk.entries().forEach(workspace.taskProgress()::unlockArchiveEntry);
        // The wallpaper is unlocked only when its id parses and names a known wallpaper.
        Identifier wallpaper = Identifier.tryParse(disk.wallpaper());
        if (wallpaper != null && ComputerGuideData.wallpaper(wallpaper) != null) {
            workspace.desktopState().unlockWallpaper(wallpaper);
        }
        if (!disk.features().files().isEmpty()) {
            ComputerDiskFiles.copy(workspace.fileSystem(), state, disk, ComputerDiskData.files(), player.getName().getString(),
                    player.level().getServer().overworld().getGameTime());
        }
        disk.features().subscriptions().forEach(state::subscribe);
        workspace.saveAccountWorkspace();
        data.setDirty();
        grantRewards(player, account, disk);
        if (newlyActivated) {
            AntazonUnlockMail.onDiskInstalled(player, workspace, disk.id());
        }
    }

    /**
     * Acts only when `account` is the player's current session. It first re-marks each activated
     * disk with its current category, skipping ids that no longer resolve to a disk. It then runs
     * `activate` for every profile disk that is unencrypted or unlocked, against a workspace built
     * from the player and account.
     */
    public static void reconcileRewards(ServerPlayer player, ComputerWorkspaceData.AccountInfo account) {
        if (player == null || account == null || !account.equals(AnternetAccountHandler.session(player))) {
            return;
        }
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        AccountWorkspace workspace = new AccountWorkspace(player, account);
        for (Identifier id : data.diskState(account.accountId()).activatedDisks()) {
            ComputerGuideData.Disk disk = ComputerDiskData.disk(id);
            if (disk != null) {
                data.diskState(account.accountId()).activate(id, disk.category());
            }
        }
        data.setDirty();
        for (Identifier id : data.profileDisks(account.accountId())) {
            ComputerGuideData.Disk disk = ComputerDiskData.disk(id);
            if (disk != null && (!disk.features().encryption().enabled() || data.diskState(account.accountId()).activated(id))) {
                activate(player, workspace, account, disk);
            }
        }
    }

    /**
     * Adds the disk and marks it activated without running `activate`, so no tasks, files or
     * rewards are granted. An unknown disk is filed under `antos:general`.
     */
    public static void preserveLegacyAccess(ComputerWorkspaceData data, UUID profile, Identifier diskId) {
        data.addProfileDisk(profile, diskId);
        ComputerGuideData.Disk disk = ComputerDiskData.disk(diskId);
        data.diskState(profile).activate(diskId, disk == null ? Identifier.fromNamespaceAndPath("antos", "general") : disk.category());
        data.setDirty();
    }

    /**
     * Returns a status string rather than throwing. A profile disk that is not encrypted yet not
     * activated reports `invalid_disk`.
     */
    public static String decrypt(ServerPlayer player, ComputerWorkspace workspace, Identifier diskId, String password) {
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        ComputerGuideData.Disk disk = diskId == null ? null : ComputerDiskData.disk(diskId);
        if (account == null || disk == null || workspace == null || !workspace.canUseFileSystem(player)
                || !account.accountId().equals(workspace.workspaceOwner()) || !account.workspaceId().equals(workspace.workspaceId())) {
            return "invalid_disk";
        }
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        if (!data.profileDisks(account.accountId()).contains(diskId)) {
            return "not_installed";
        }
        if (data.diskState(account.accountId()).activated(diskId)) {
            return "already_unlocked";
        }
        if (!disk.features().encryption().enabled()) {
            return "invalid_disk";
        }
        // Converts `nanoTime` into 50 ms steps, which are game ticks at 20 per second, so the
        // limits below count in ticks.
        long now = System.nanoTime() / 50_000_000L;
        Map<UUID, Attempt> attempts;
        synchronized (ATTEMPTS) {
            attempts = ATTEMPTS.computeIfAbsent(player.level().getServer(), ignored -> new HashMap<>());
        }
        Attempt previous = attempts.get(account.accountId());
        if (previous != null && now < previous.nextTick()) {
            return "rate_limited";
        }
        if (!disk.features().encryption().accepts(password)) {
            // The failure count resets to 1 when there is no earlier attempt or more than 12000
            // ticks (10 minutes) have passed since the last lockout ended. Otherwise it grows,
            // capped at 5.
            int failures = previous == null || now - previous.nextTick() > 240 * 50 ? 1 : Math.min(5, previous.failures() + 1);
            // The lockout is `10 << failures` ticks, capped at 200. Failures 1 to 5 give 20, 40,
            // 80, 160 and 200 ticks, which is 1 to 10 seconds.
            attempts.put(account.accountId(), new Attempt(failures, now + Math.min(200, 10L << failures)));
            return "access_denied";
        }
        // A correct password clears the backoff for this account.
        attempts.remove(account.accountId());
        activate(player, workspace, account, disk);
        ComputerAccessHandler.refreshAfterDisk(player, workspace);
        return "decrypted";
    }

    /**
     * Delivers rewards at most once per account and disk, gated by `claimDiskRewards`. Any `body`
     * fields in the encoded receipt are blanked before it is stored and sent. The receipt is
     * stored even when empty, but it is sent only when something was delivered.
     */
    private static void grantRewards(ServerPlayer player, ComputerWorkspaceData.AccountInfo account, ComputerGuideData.Disk disk) {
        if (disk.rewards().isEmpty()) {
            return;
        }
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        if (!data.claimDiskRewards(account.accountId(), disk.id())) {
            return;
        }
        List<ComputerGuideData.TaskReward> receipt = ComputerTasks.deliverRewards(player, disk.id(), disk.rewards(), Map.of());
        JsonArray encoded = ComputerGuideData.encodeRewards(receipt);
        for (JsonElement element : encoded) {
            if (element.getAsJsonObject().has("body")) {
                element.getAsJsonObject().addProperty("body", "");
            }
        }
        data.recordDiskRewardReceipt(account.accountId(), disk.id(), encoded.toString());
        if (!receipt.isEmpty()) {
            ComputerAccessHandler.sendDiskRewards(player, account, disk, encoded);
        }
    }

    /**
     * Delivers and records rewards like `grantRewards` but without the claim check, so every
     * reinstall of a usable consumable disk pays out again. It marks the data dirty itself because
     * `activate` is not run on this path.
     */
    private static void redeemAgain(ServerPlayer player, ComputerWorkspaceData.AccountInfo account, ComputerGuideData.Disk disk) {
        if (disk.rewards().isEmpty()) {
            return;
        }
        ComputerWorkspaceData data = ComputerWorkspaceData.access(player.level().getServer());
        List<ComputerGuideData.TaskReward> receipt = ComputerTasks.deliverRewards(player, disk.id(), disk.rewards(), Map.of());
        JsonArray encoded = ComputerGuideData.encodeRewards(receipt);
        for (JsonElement element : encoded) {
            if (element.getAsJsonObject().has("body")) {
                element.getAsJsonObject().addProperty("body", "");
            }
        }
        data.recordDiskRewardReceipt(account.accountId(), disk.id(), encoded.toString());
        data.setDirty();
        if (!receipt.isEmpty()) {
            ComputerAccessHandler.sendDiskRewards(player, account, disk, encoded);
        }
    }

    public enum InstallResult {INVALID, ALREADY_INSTALLED, INSTALLED}

    /**
     * `failures` ranges from 1 to 5, and `nextTick` is in the same 50 ms units as `now` in
     * `decrypt`.
     */
    private record Attempt(int failures, long nextTick) {
    }
}
