/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing: it keeps the sounds asked for, which the runner takes and prints. */
public final class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
    }

    public List<SoundInstance> takePlayed() {
        List<SoundInstance> taken = List.copyOf(played);
        played.clear();
        return taken;
    }
}
