// Stand-in for ZeroCore's ItemStackRecipeResult: an item output.
package it.zerono.mods.zerocore.lib.recipe.result;

import net.minecraft.world.item.ItemStack;

/**
 * Copies the item when built and when read.
 */
public class ItemStackRecipeResult implements IRecipeResult<ItemStack> {
    private final ItemStack result;

    public ItemStackRecipeResult(ItemStack result) {
        this.result = result.copy();
    }

    @Override
    public ItemStack getResult() {
        return result.copy();
    }

    @Override
    public long getAmount() {
        return result.getCount();
    }
}
