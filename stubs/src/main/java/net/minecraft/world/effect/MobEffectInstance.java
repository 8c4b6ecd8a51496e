/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An effect on an entity for a number of ticks, at a strength (0 is level I). */
public record MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
}
