/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Items dragged across slots of an open view. */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> addedItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right,
            Map<Integer, ItemStack> slots) {
        super(what);
        this.addedItems = slots;
    }

    public Set<Integer> getRawSlots() { return addedItems.keySet(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
