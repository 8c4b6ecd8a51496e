/* Stand-in for Fabric API written for this project from its callers; not the real library. */
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** Fired when an item's tooltip lines are made (Screen.getTooltipFromItem); listeners may add lines. */
@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(listeners -> (stack, context, flag, lines) -> {
        for (ItemTooltipCallback listener : listeners) listener.getTooltip(stack, context, flag, lines);
    });

    void getTooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag flag, List<Component> lines);
}
