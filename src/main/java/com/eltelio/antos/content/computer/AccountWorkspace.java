/*
 * The workspace of an Anternet account used without a computer block: by the phone, by commands
 * and by refreshes on the server. Its disks are the Introduction disk and the account's profile
 * disks, and its files are the account's live file system; a player may use the files only while
 * signed in to the account.
 */
package com.eltelio.antos.content.computer;

import com.eltelio.antos.content.network.AnternetAccountHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class AccountWorkspace implements ComputerWorkspace {
    private final ComputerWorkspaceData data;
    private final ComputerWorkspaceData.AccountInfo account;

    public AccountWorkspace(ServerPlayer player, ComputerWorkspaceData.AccountInfo account) {
        this.data = ComputerWorkspaceData.access(player.level().getServer());
        this.account = account;
    }

    public List<Identifier> diskIds() {
        List<Identifier> ids = new ArrayList<>();
        ids.add(Identifier.fromNamespaceAndPath("antos", "introduction"));
        ids.addAll(data.profileDisks(account.accountId()));
        return ids;
    }

    @Override
    public UUID workspaceOwner() {
        return account.accountId();
    }

    @Override
    public UUID workspaceId() {
        return account.workspaceId();
    }

    @Override
    public boolean canUseFileSystem(ServerPlayer player) {
        return account.equals(AnternetAccountHandler.session(player));
    }

    @Override
    public ComputerFileSystem fileSystem() {
        return data.fileSystem(account.accountId());
    }

    @Override
    public ComputerTaskProgress taskProgress() {
        return data.progress(workspaceId());
    }

    @Override
    public ComputerDesktopState desktopState() {
        return data.desktop(account.accountId());
    }

    @Override
    public void saveAccountWorkspace() {
        data.saveWorkspace(account.accountId());
    }
}
