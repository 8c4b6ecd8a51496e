/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item;

/** How much a tooltip shows; the stand-in shows the normal tooltip only. */
public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {
    };
}
