/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.damagesource;

/** What hurt an entity; nothing deals damage here. */
public final class DamageSource {
    private DamageSource() {
    }
}
