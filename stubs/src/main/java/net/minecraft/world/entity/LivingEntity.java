/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An entity with hands, worn items and effects. Mobs hold what setItemSlot gives them; players use their inventory. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** Body yaw now and on the previous tick, and head yaw on the previous tick, which drawing blends between. */
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getMainHandItem() { return equipment.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.EMPTY); }

    public ItemStack getOffhandItem() { return equipment.getOrDefault(EquipmentSlot.OFFHAND, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public boolean isBaby() { return false; }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(effects.values());
    }

    /** Adds the effect, replacing one of the same kind; true when something changed. */
    public boolean addEffect(MobEffectInstance effect) {
        return !effect.equals(effects.put(effect.effect(), effect));
    }

    /** Mobs and players here sync no values, take no damage and save nothing. */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) { }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) { }
}
