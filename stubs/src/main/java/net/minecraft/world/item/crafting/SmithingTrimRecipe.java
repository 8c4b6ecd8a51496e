/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.item.crafting;

/** Armour trimming, whose result depends on its inputs; the stand-in loads none. */
public abstract class SmithingTrimRecipe implements SmithingRecipe {
}
