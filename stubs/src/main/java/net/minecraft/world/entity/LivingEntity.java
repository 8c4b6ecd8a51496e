/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with hands and effects. Mobs in the stand-in hold nothing and are grown up; players use their inventory. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }

    public ItemStack getOffhandItem() { return ItemStack.EMPTY; }

    public boolean isBaby() { return false; }

    public Collection<MobEffectInstance> getActiveEffects() {
        return Collections.unmodifiableCollection(effects.values());
    }

    /** Adds the effect, replacing one of the same kind; true when something changed. */
    public boolean addEffect(MobEffectInstance effect) {
        return !effect.equals(effects.put(effect.effect(), effect));
    }
}
