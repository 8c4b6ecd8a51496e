/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.level.saveddata;

/** Data kept in a world's data folder; it is written on save only while dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
