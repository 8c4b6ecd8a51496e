/*
 * A computer workspace as the server sees it: the account that owns it, its id, whether a player
 * may use its files, the file system, the task progress, the desktop state, and the save that
 * writes the workspace back into the owner's account data. AccountWorkspace is the workspace of an
 * account on its own.
 */
package com.eltelio.antos.content.computer;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public interface ComputerWorkspace {
    UUID workspaceOwner();

    UUID workspaceId();

    boolean canUseFileSystem(ServerPlayer player);

    ComputerFileSystem fileSystem();

    /** The live task progress; changes are kept by saveAccountWorkspace. */
    ComputerTaskProgress taskProgress();

    /** The live desktop state; changes are kept by saveAccountWorkspace. */
    ComputerDesktopState desktopState();

    void saveAccountWorkspace();
}
