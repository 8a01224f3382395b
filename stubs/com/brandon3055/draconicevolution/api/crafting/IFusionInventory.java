// Stand-in for Draconic Evolution's IFusionInventory: a fusion core's catalyst, output and injectors.
package com.brandon3055.draconicevolution.api.crafting;

import com.brandon3055.brandonscore.api.TechLevel;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;

public interface IFusionInventory extends RecipeInput {
    ItemStack getCatalystStack();

    ItemStack getOutputStack();

    void setCatalystStack(ItemStack stack);

    void setOutputStack(ItemStack stack);

    List<IFusionInjector> getInjectors();

    /** The lowest injector tier in the setup. */
    TechLevel getMinimumTier();
}
