// Stand-in for AE2's GenericInternalInventory: slots of generic stacks (items, fluids...) inside a machine.
package appeng.api.behaviors;

import appeng.api.config.Actionable;
import appeng.api.stacks.AEKey;

public interface GenericInternalInventory {
    int size();

    AEKey getKey(int slot);

    long getAmount(int slot);

    /** Returns the amount accepted. */
    long insert(int slot, AEKey what, long amount, Actionable mode);

    /** Returns the amount removed. */
    long extract(int slot, AEKey what, long amount, Actionable mode);
}
