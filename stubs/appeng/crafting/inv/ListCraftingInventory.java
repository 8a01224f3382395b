// Stand-in for AE2's ListCraftingInventory: the items a crafting CPU holds for its job.
package appeng.crafting.inv;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public class ListCraftingInventory {
    public final KeyCounter list = new KeyCounter();
    private final Runnable onChange;

    public ListCraftingInventory(Runnable onChange) {
        this.onChange = onChange;
    }

    public void insert(AEKey what, long amount, Actionable mode) {
        if (amount <= 0 || mode == Actionable.SIMULATE) return;
        list.add(what, amount);
        if (onChange != null) onChange.run();
    }

    /** Returns the amount taken (or that would be taken). */
    public long extract(AEKey what, long amount, Actionable mode) {
        long taken = Math.min(amount, Math.max(0, list.get(what)));
        if (taken > 0 && mode == Actionable.MODULATE) {
            list.remove(what, taken);
            list.removeZeros();
            if (onChange != null) onChange.run();
        }
        return taken;
    }

    public void clear() {
        list.clear();
    }
}
