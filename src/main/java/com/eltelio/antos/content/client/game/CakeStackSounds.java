/*
 * Plays the game's user-interface sounds through the client sound manager: a pling when a slab
 * lands and a bass note on a miss. Both return early when interface sounds are off or the volume
 * setting is zero, and both scale their base volume by interfaceVolume / 100.
 */
package com.eltelio.antos.content.client.game;

import com.eltelio.antos.config.AntOSSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

public final class CakeStackSounds {
    private CakeStackSounds() {
    }

    public static void place(int score, boolean perfect) {
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        if (!preferences.interfaceSounds
                || preferences.interfaceVolume <= 0) {
            return;
        }
        // An ordinary placement raises the pitch by 0.045 per point and wraps every 8 points;
        // score 7 gives 0.78 + 0.315 = 1.095. A perfect drop always uses the higher pitch 1.45.
        float pitch = perfect
                ? 1.45F
                : 0.78F + Math.floorMod(score, 8) * 0.045F;
        float volume = (perfect ? 0.42F : 0.28F)
                * preferences.interfaceVolume / 100.0F;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_PLING.value(), pitch, volume
                )
        );
    }

    public static void miss() {
        AntOSSettings.Preferences preferences = AntOSSettings.preferences();
        if (!preferences.interfaceSounds
                || preferences.interfaceVolume <= 0) {
            return;
        }
        float volume = 0.34F * preferences.interfaceVolume / 100.0F;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_BASS.value(), 0.68F, volume
                )
        );
    }
}
