// Stand-in for Ex Deorum's ProbabilityRecipe: an input ingredient giving a result item in a random amount.
package thedarkcolour.exdeorum.recipe;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public abstract class ProbabilityRecipe implements Recipe<SingleRecipeInput> {
    public final Ingredient ingredient;
    /** One result item; resultAmount decides how many drop. */
    public final ItemStack result;
    public final NumberProvider resultAmount;

    protected ProbabilityRecipe(Ingredient ingredient, ItemStack result, NumberProvider resultAmount) {
        this.ingredient = ingredient;
        this.result = result;
        this.resultAmount = resultAmount;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return ingredient.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, whereas Ex Deorum's hammer and sieve recipes have serializers and
        // load from data packs.
        return null;
    }
}
