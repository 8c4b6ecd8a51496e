/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.advancements;

import java.util.Map;

/** An advancement as far as the mod reads it: its named criteria. */
public record Advancement(Map<String, Object> criteria) {
}
