/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/** A loaded recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
