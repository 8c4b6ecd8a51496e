/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills an item render state from the item models; model baking is inert here, so it adds nothing. */
public final class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState target, ItemStack stack, ItemDisplayContext context, Level level,
                                 LivingEntity holder, int seed) {
    }
}
