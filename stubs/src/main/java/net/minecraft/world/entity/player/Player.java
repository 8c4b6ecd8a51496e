/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: the profile's id and name, an inventory, and the open menu (the inventory menu when none other is). */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
    }

    public Inventory getInventory() { return inventory; }

    public Component getName() { return Component.literal(profile.name()); }

    @Override
    public ItemStack getMainHandItem() { return inventory.getSelectedItem(); }

    @Override
    public ItemStack getOffhandItem() { return inventory.getItem(Inventory.SLOT_OFFHAND); }

    public int experienceLevel;
    public int totalExperience;

    public void giveExperiencePoints(int points) { totalExperience = Math.max(0, totalExperience + points); }

    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }

    public boolean isCreative() { return false; }

    public boolean isSpectator() { return false; }

    /** Drops the stack at the player's feet; the stand-in world keeps no item entities, so the stack just leaves the player. */
    public void drop(ItemStack stack, boolean thrown) { }
}
