/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The vanilla sounds the mod plays. */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BASS = register("block.note_block.bass");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_CHIME = register("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = register("block.note_block.pling");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime").value();

    private SoundEvents() {
    }

    private static Holder.Reference<SoundEvent> register(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
