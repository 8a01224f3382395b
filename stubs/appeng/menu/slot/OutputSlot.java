// Stand-in for AE2's OutputSlot: a machine's output slot; items can be taken out but not put in.
package appeng.menu.slot;

import appeng.api.inventories.InternalInventory;
import appeng.client.gui.Icon;

import net.minecraft.world.item.ItemStack;

public class OutputSlot extends AppEngSlot {
    /** The icon is the empty slot's background, which is not drawn here. */
    public OutputSlot(InternalInventory inventory, int invSlot, Icon icon) {
        super(inventory, invSlot);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }
}
