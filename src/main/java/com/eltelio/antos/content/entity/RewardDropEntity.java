/*
 * A drop that brings reward stacks to a player: it appears above the spot it was sent to, sinks to
 * the recipient's standing height, and once landed hands its stacks to the recipient while they
 * are within reach. Stacks that do not fit stay in the drop for a later tick; an empty drop leaves
 * the world. The stacks, the recipient and the landing height are saved with the drop.
 */
package com.eltelio.antos.content.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class RewardDropEntity extends Entity {
    /** The highest a drop starts above its spot; a block overhead brings it lower. */
    private static final int DROP_HEIGHT = 12;
    private static final double FALL_PER_TICK = 0.25;
    private static final double REACH = 4.0;

    private final List<ItemStack> rewards = new ArrayList<>();
    private UUID recipient;
    private double landingY;

    public RewardDropEntity(EntityType<? extends RewardDropEntity> type, Level level) {
        super(type, level);
    }

    /** The height a drop for the spot starts from: the highest free block up to DROP_HEIGHT above it. */
    public static double spawnHeight(ServerLevel level, BlockPos spot) {
        int top = spot.getY();
        while (top - spot.getY() < DROP_HEIGHT && level.getBlockState(new BlockPos(spot.getX(), top + 1, spot.getZ())).isAir()) {
            top++;
        }
        return top;
    }

    /** Loads copies of the stacks for the player, landing at the height the player stands at now. */
    public void setRewards(List<ItemStack> stacks, ServerPlayer player) {
        rewards.clear();
        stacks.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).forEach(rewards::add);
        recipient = player.getUUID();
        landingY = player.getY();
    }

    @Override
    public void tick() {
        if (!(level() instanceof ServerLevel level)) return;
        if (getY() > landingY) {
            setPos(getX(), Math.max(landingY, getY() - FALL_PER_TICK), getZ());
            return;
        }
        ServerPlayer player = recipient == null ? null : level.getServer().getPlayerList().getPlayer(recipient);
        if (player != null && player.isAlive() && near(player)) {
            // Inventory.add shrinks each stack by what it moved, so what is left is what did not fit.
            rewards.removeIf(stack -> player.getInventory().add(stack));
            player.inventoryMenu.broadcastChanges();
        }
        if (rewards.isEmpty()) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /** A drop can't be hurt, so its stacks are never lost to damage. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        rewards.clear();
        input.read("Rewards", ItemStack.CODEC.listOf()).ifPresent(rewards::addAll);
        recipient = input.getString("Recipient").map(UUID::fromString).orElse(null);
        landingY = input.getDoubleOr("LandingY", getY());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.store("Rewards", ItemStack.CODEC.listOf(), rewards);
        if (recipient != null) output.putString("Recipient", recipient.toString());
        output.putDouble("LandingY", landingY);
    }

    private boolean near(ServerPlayer player) {
        double dx = player.getX() - getX(), dy = player.getY() - getY(), dz = player.getZ() - getZ();
        return dx * dx + dy * dy + dz * dz <= REACH * REACH;
    }
}
