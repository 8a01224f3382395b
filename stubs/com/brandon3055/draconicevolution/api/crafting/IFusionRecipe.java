// Stand-in for Draconic Evolution's IFusionRecipe: catalyst, injector ingredients, tier and energy of a fusion craft.
package com.brandon3055.draconicevolution.api.crafting;

import com.brandon3055.brandonscore.api.TechLevel;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

public interface IFusionRecipe extends Recipe<IFusionInventory> {
    Ingredient getCatalyst();

    List<IFusionIngredient> fusionIngredients();

    TechLevel getRecipeTier();

    long getEnergyCost();

    /** Checks what matches() does not (tiers, output space); a reason goes to status when refused. */
    boolean canStartCraft(IFusionInventory inventory, Level level, Consumer<Component> status);

    interface IFusionIngredient {
        Ingredient get();

        /** False for ingredients that stay in their injector. */
        boolean consume();
    }
}
