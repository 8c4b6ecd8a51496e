/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An animal a player can tame; sitting only changes how it is drawn, which is inert here. */
public abstract class TamableAnimal extends AgeableMob {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void setInSittingPose(boolean sitting) {
    }
}
