// Stand-in for AE2 Lightning Tech's lightning simulation chamber inventory: three inputs, the matrix slot and the output.
package com.moakiee.ae2lt.machine.lightningchamber;

import net.minecraft.world.item.ItemStack;

public class LightningSimulationChamberInventory {
    public static final int INPUTS = 3;
    public static final int MATRIX_SLOT = 3;
    public static final int OUTPUT_SLOT = 4;

    private final ItemStack[] stacks = new ItemStack[5];
    private final Runnable onChanged;

    public LightningSimulationChamberInventory(Runnable onChanged) {
        this.onChanged = onChanged;
        java.util.Arrays.fill(stacks, ItemStack.EMPTY);
    }

    /** Stores a copy without calling the change listener. */
    public void setItemDirect(int slot, ItemStack stack) {
        stacks[slot] = stack.copy();
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        setItemDirect(slot, stack);
        onChanged.run();
    }

    /** The stored stack itself, so callers may shrink it. */
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }
}
