// Stand-in for AE2 Lightning Tech's overload processing factory inventory: nine inputs, the matrix slot and the output.
package com.moakiee.ae2lt.machine.overloadfactory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class OverloadProcessingFactoryInventory {
    public static final int INPUTS = 9;
    public static final int MATRIX_SLOT = 9;
    public static final int OUTPUT_SLOT = 10;

    private final ItemStack[] stacks = new ItemStack[11];
    private final Runnable onChanged;

    public OverloadProcessingFactoryInventory(Runnable onChanged) {
        this.onChanged = onChanged;
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        stacks[slot] = stack.copy();
        onChanged.run();
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    /** One parallel run without matrices, one more per matrix. */
    public static int getMaxParallelForMatrixCount(int matrices) {
        return 1 + Math.max(0, matrices);
    }
}
