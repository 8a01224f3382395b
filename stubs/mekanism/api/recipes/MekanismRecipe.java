// Stand-in for Mekanism's MekanismRecipe: base of the machine recipes, registered under a Mekanism recipe type.
package mekanism.api.recipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public abstract class MekanismRecipe<I extends RecipeInput> implements Recipe<I> {
    private final RecipeType<?> type;

    protected MekanismRecipe(RecipeType<?> type) {
        this.type = type;
    }

    /** True when an ingredient can match nothing (for example an empty tag). */
    public abstract boolean isIncomplete();

    /** Machines read the recipe's own inputs; item recipes also match a vanilla lookup by the first item. */
    @Override
    public boolean matches(I input, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(I input, HolderLookup.Provider registries) {
        return getResultItem(registries).copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    /** Recipes here are built in code, not read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, unlike Mekanism, whose recipes each return their registered
        // serializer; code that encodes recipes through it cannot handle these.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }
}
