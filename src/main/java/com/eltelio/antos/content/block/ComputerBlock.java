/*
 * The computer block. It faces one horizontal direction, which its renderer turns the model to, and
 * keeps a ComputerBlockEntity. Using it with an empty hand opens the computer screen for the player
 * who used it: the client side of the use calls the opener the client start put into
 * AntOSClientHooks, so no packet is needed and a dedicated server never loads client classes. A
 * floppy used on it installs its disk in the workspace of the account the player is signed into,
 * as the phone does.
 */
package com.eltelio.antos.content.block;

import com.eltelio.antos.content.AntOSObjects;
import com.eltelio.antos.content.block.entity.ComputerBlockEntity;
import com.eltelio.antos.content.client.AntOSClientHooks;
import com.eltelio.antos.content.computer.AccountWorkspace;
import com.eltelio.antos.content.computer.ComputerDisks;
import com.eltelio.antos.content.computer.ComputerWorkspaceData;
import com.eltelio.antos.content.network.AnternetAccountHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class ComputerBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ComputerBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ComputerBlockEntity(pos, state);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client side of a use only runs for the local player, so the screen opens for the
        // player who used the block; the server side just accepts the use.
        if (level.isClientSide()) {
            AntOSClientHooks.openComputer();
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * A floppy carrying a disk id is taken in on the server side; an installed disk uses the floppy
     * up. Any other stack goes on as a use with an empty hand.
     */
    @Override
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        Identifier diskId = stack.is(AntOSObjects.FLOPPY_DISK.get()) ? stack.get(AntOSObjects.FLOPPY_DISK_COMPONENT.get()) : null;
        if (diskId == null) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (player instanceof ServerPlayer serverPlayer) {
            ComputerWorkspaceData.AccountInfo account = AnternetAccountHandler.session(serverPlayer);
            if (account != null && ComputerDisks.install(serverPlayer, new AccountWorkspace(serverPlayer, account), diskId)
                    == ComputerDisks.InstallResult.INSTALLED) {
                stack.shrink(1);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
