/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob that can be a baby. */
public abstract class AgeableMob extends LivingEntity {
    private boolean baby;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isBaby() { return baby; }

    public void setBaby(boolean baby) { this.baby = baby; }
}
