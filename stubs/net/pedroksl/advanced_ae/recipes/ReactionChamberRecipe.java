// Stand-in for Advanced AE's ReactionChamberRecipe: counted items and an optional fluid, with energy, react into an item and/or a fluid.
package net.pedroksl.advanced_ae.recipes;

import com.glodblock.github.glodium.recipe.stack.IngredientStack;

import java.util.List;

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
import net.neoforged.neoforge.fluids.FluidStack;

public class ReactionChamberRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("advanced_ae", "reaction");
    public static final RecipeType<ReactionChamberRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<ReactionChamberRecipe>simple(ID));

    private final List<IngredientStack.Item> inputs;
    private final IngredientStack.Fluid fluid;
    private final ItemStack resultItem;
    private final FluidStack resultFluid;
    private final int energy;

    /** fluid is null when the recipe takes none; either result may be empty. */
    public ReactionChamberRecipe(List<IngredientStack.Item> inputs, IngredientStack.Fluid fluid, ItemStack resultItem,
            FluidStack resultFluid, int energy) {
        this.inputs = List.copyOf(inputs);
        this.fluid = fluid;
        this.resultItem = resultItem;
        this.resultFluid = resultFluid;
        this.energy = energy;
    }

    public List<IngredientStack.Item> getInputs() {
        return inputs;
    }

    public IngredientStack.Fluid getFluid() {
        return fluid;
    }

    public ItemStack getResultItem() {
        return resultItem;
    }

    public FluidStack getResultFluid() {
        return resultFluid;
    }

    public int getEnergy() {
        return energy;
    }

    /** Each counted input must be found among the given stacks (the fluid is checked by the machine). */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        for (IngredientStack.Item need : inputs) {
            if (need.isEmpty()) continue;
            int found = 0;
            for (int i = 0; i < in.size(); i++) if (need.getIngredient().test(in.getItem(i))) found += in.getItem(i).getCount();
            if (found < need.getAmount()) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
        return resultItem.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return resultItem;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null only in this stub; Advanced AE's class returns its registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
