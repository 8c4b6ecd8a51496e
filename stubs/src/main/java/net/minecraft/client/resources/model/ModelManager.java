/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The baked block and fluid models. Model baking is inert here: block models have no parts, and a
 * fluid's still texture is a 16x16 sprite named after the fluid.
 */
public final class ModelManager {
    private final BlockModels blockModels = new BlockModels();
    private final FluidModels fluidModels = new FluidModels();

    public BlockModels getBlockStateModelSet() { return blockModels; }

    public FluidModels getFluidStateModelSet() { return fluidModels; }

    public static final class BlockModels {
        private static final BlockModel EMPTY = (random, parts) -> { };

        public BlockModel get(BlockState state) { return EMPTY; }
    }

    @FunctionalInterface
    public interface BlockModel {
        void collectParts(RandomSource random, List<BlockStateModelPart> parts);
    }

    public static final class FluidModels {
        public FluidModel get(FluidState state) {
            SpriteContents contents = new SpriteContents(BuiltInRegistries.FLUID.getKey(state.getType()), 16, 16);
            return new FluidModel(new Material(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, contents, 16, 16, 0, 0)));
        }
    }

    public record FluidModel(Material stillMaterial) {
    }

    public record Material(TextureAtlasSprite sprite) {
    }
}
