/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
}
