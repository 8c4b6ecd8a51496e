/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A villager; it starts with no profession at level 1. */
public class Villager extends LivingEntity {
    private VillagerData villagerData;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        villagerData = new VillagerData(BuiltInRegistries.VILLAGER_PROFESSION.get(Identifier.withDefaultNamespace("none")).orElseThrow(), 1);
    }

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData villagerData) { this.villagerData = villagerData; }
}
