/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Something in a level with a position, a yaw and an id. */
public abstract class Entity {
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    protected float yRot;
    /** The yaw on the previous tick, which drawing blends from. */
    public float yRotO;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block the entity's feet are in. */
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    /** Head yaw, pose and a shown name only change how the entity is drawn, which is inert here. */
    public void setYHeadRot(float yHeadRot) { }

    public void setPose(Pose pose) { }

    public void setCustomName(Component name) { }

    public void setCustomNameVisible(boolean visible) { }

    public boolean isAlive() { return !removed; }

    public void discard() { removed = true; }

    /** Each kind of entity declares its synced values, what damage does to it, and what it saves. */
    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    /** One server tick of the entity; ServerLevel.tick calls it for each entity in the level. */
    public void tick() {
    }

    public boolean isInLava() {
        return level.getBlockState(blockPosition()).is(Blocks.LAVA);
    }

    /** True when the block at eye height (1.5 above the feet) is water. */
    public boolean isUnderWater() {
        return level.getBlockState(BlockPos.containing(x, y + 1.5, z)).is(Blocks.WATER);
    }
}
