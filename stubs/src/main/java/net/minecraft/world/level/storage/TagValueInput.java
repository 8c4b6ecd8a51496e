/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Saved data to load an entity or block entity from, read out of a compound tag. */
public final class TagValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public static TagValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(tag);
    }

    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }
}
