// Stand-in for Data Energistics' CountedCraftingAdmission: an admitted batch of crafts that commits its inputs once.
package com.fish_dan_.data_energistics.api.crafting.dispatch;

import appeng.api.stacks.KeyCounter;

public interface CountedCraftingAdmission {
    long count();

    boolean hasTransferredInputOwnership();

    /** inputs are those of one craft; true when the provider took the batch. */
    boolean commit(KeyCounter[] inputs);
}
