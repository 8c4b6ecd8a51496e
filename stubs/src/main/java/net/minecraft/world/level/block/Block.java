/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/** A kind of block. Its name comes from the translation key block.<namespace>.<path> of its registry id. */
public class Block implements ItemLike {
    private BlockState defaultState = new BlockState(this);
    private final StateDefinition<Block, BlockState> stateDefinition;

    public Block(Properties properties) {
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
    }

    /** Declares the properties of this block's states; a state can only take values for these. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public final StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public final BlockState defaultBlockState() { return defaultState; }

    /** The state a block placed by a player starts in; the runner calls it when it places a block. */
    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    /** Sets the state a placed block starts in, e.g. with its facing property set. */
    protected final void registerDefaultState(BlockState state) {
        if (state.getBlock() != this) throw new IllegalArgumentException("Default state of another block: " + state);
        defaultState = state;
    }

    /** The player uses (right-clicks) the block with an empty hand; the runner calls it on the client, then the server. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    /**
     * The player uses the block with the stack in hand; TRY_WITH_EMPTY_HAND (the default) goes on to
     * useWithoutItem. Public in the stand-in, like useWithoutItem.
     */
    public InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** The block's item, or air when it has none. */
    @Override
    public Item asItem() { return Item.byBlock(this); }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName() { return Component.translatable(getDescriptionId()); }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    /** Settings of a new block; the stand-in keeps none. */
    public static final class Properties {
        private Properties() {
        }

        public static Properties of() { return new Properties(); }
    }
}
