/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** A sound to play. */
public interface SoundInstance {
    Identifier getIdentifier();
}
