/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.world.inventory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.world.item.ItemStack;

/** An open container screen's server side: the stack on the cursor, and listeners told of changes. */
public abstract class AbstractContainerMenu {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack carried) { this.carried = carried; }

    /** Runs on every broadcastChanges, e.g. to send the inventory to the client. */
    public void addListener(Runnable listener) { listeners.add(listener); }

    public void broadcastChanges() { listeners.forEach(Runnable::run); }
}
