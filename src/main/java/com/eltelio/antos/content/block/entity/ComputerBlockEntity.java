/*
 * The block entity of a placed computer, drawn by the GeckoLib ComputerRenderer. A computer has no
 * workspace of its own: whoever works at it works in the workspace of the Anternet account they
 * are signed into, which is what task progress reported against this computer is recorded in.
 */
package com.eltelio.antos.content.block.entity;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.computer.AccountWorkspace;
import com.eltelio.antos.content.computer.ComputerWorkspace;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.network.AnternetAccountHandler;
import com.geckolib.animatable.GeoBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ComputerBlockEntity extends BlockEntity implements GeoBlockEntity {
    public ComputerBlockEntity(BlockPos pos, BlockState state) {
        super(AntOSObjects.COMPUTER_BLOCK_ENTITY.get(), pos, state);
    }

    /** The workspace the player works in at this computer, or null while they are signed out. */
    public ComputerWorkspace workspace(ServerPlayer player) {
        ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(player);
        return account == null ? null : new AccountWorkspace(player, account);
    }
}
