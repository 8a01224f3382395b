// Stand-in for Extreme Reactors' FluidizerSolidMixingRecipe: two solids melted together into a fluid.
package it.zerono.mods.extremereactors.gamecontent.multiblock.fluidizer.recipe;

import it.zerono.mods.zerocore.lib.recipe.ingredient.ItemStackRecipeIngredient;
import it.zerono.mods.zerocore.lib.recipe.result.FluidStackRecipeResult;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/**
 * Holds two item ingredients and a fluid result; matches searches every input slot for each
 * ingredient on its own, wanting an accepted item whose count reaches the ingredient's amount, so
 * one stack of 4 can satisfy two ingredients of 2. The item result is empty.
 */
public class FluidizerSolidMixingRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("bigreactors", "fluidizersolidmixing");
    public static final RecipeType<FluidizerSolidMixingRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<FluidizerSolidMixingRecipe>simple(ID));

    private final ItemStackRecipeIngredient ingredient1;
    private final ItemStackRecipeIngredient ingredient2;
    private final FluidStackRecipeResult result;

    public FluidizerSolidMixingRecipe(ItemStackRecipeIngredient ingredient1, ItemStackRecipeIngredient ingredient2, FluidStackRecipeResult result) {
        this.ingredient1 = ingredient1;
        this.ingredient2 = ingredient2;
        this.result = result;
    }

    public ItemStackRecipeIngredient getIngredient1() {
        return ingredient1;
    }

    public ItemStackRecipeIngredient getIngredient2() {
        return ingredient2;
    }

    public FluidStackRecipeResult getResult() {
        return result;
    }

    /** The item ingredients must be found among the given stacks (fluids are checked by the machine). */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        return found(in, ingredient1) && found(in, ingredient2);
    }

    private static boolean found(RecipeInput in, ItemStackRecipeIngredient ingredient) {
        for (int i = 0; i < in.size(); i++)
            if (ingredient.testIgnoreAmount(in.getItem(i)) && in.getItem(i).getCount() >= ingredient.getAmount(in.getItem(i))) return true;
        return false;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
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

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
