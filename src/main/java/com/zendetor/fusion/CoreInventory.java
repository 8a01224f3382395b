/*
 * Defines the container contract for a fusion core, with 16 material slots (0-15) and a catalyst
 * or result slot (17). It also provides a default that fills those slots from the first recipe
 * able to lay out the current contents.
 */
package com.zendetor.fusion;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface CoreInventory extends Container {
    Level getLevel();
    boolean isResult();
    boolean isWorking();
    int unlockedSlots();
    int slotLimit(int slot, ItemStack stack);
    void restoreResultFlag(boolean resultFlag);
    ContainerData getOutputSettings();

    static int materialLimit(ItemStack item, int parallel) {
        int maxStack = item.getMaxStackSize();
        // Unstackable items are capped at 1 whatever the parallel count; otherwise 64 with
        // parallel 4 gives 256.
        return maxStack == 1 ? 1 : maxStack * parallel;
    }

    default int parallelLimit() { return 1; }

    default void arrangeAutomaticInputs() {
        var level = getLevel();
        // Nothing is rearranged while a result is held or a run is in progress.
        if (level == null || isResult() || isWorking()) return;
        var recipes = CoreRecipes.get(level);
        // If any recipe already accepts the current layout, it is kept as it is.
        for (var recipe : recipes) if (recipe.prepare(level, level.registryAccess(), this) != null) return;
        for (var recipe : recipes) {
            var arranged = recipe.automaticLayout(level, level.registryAccess(), this);
            if (arranged == null) continue;
            // Copies the chosen layout into slots 0-15 and 17; slot 16 is not written.
            for (int slot = 0; slot < 16; slot++) setItem(slot, arranged.get(slot).copy());
            setItem(17, arranged.get(17).copy());
            return;
        }
    }
}
