/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** A sound with a fixed pitch and volume. */
public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) implements SoundInstance {
    /** A user-interface sound, heard at the listener. */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    @Override
    public Identifier getIdentifier() {
        return sound.location();
    }
}
