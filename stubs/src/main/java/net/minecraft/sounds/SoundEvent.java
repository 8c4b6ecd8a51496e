/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, named by the id of its sounds.json entry. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
