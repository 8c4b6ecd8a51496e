/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network.syncher;

/** Values of an entity that the server keeps in step with its clients; none are kept here. */
public final class SynchedEntityData {
    private SynchedEntityData() {
    }

    /** Collects the values an entity declares when it is made. */
    public static final class Builder {
        private Builder() {
        }
    }
}
