// Stand-in for Immersive Engineering's MultiblockRecipe: item and fluid inputs and outputs of a multiblock machine recipe.
package blusunrize.immersiveengineering.api.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public abstract class MultiblockRecipe implements Recipe<RecipeInput> {
    private final List<IngredientWithSize> itemInputs;
    private final List<SizedFluidIngredient> fluidInputs;
    private final List<ItemStack> itemOutputs;
    private final List<FluidStack> fluidOutputs;

    protected MultiblockRecipe(List<IngredientWithSize> itemInputs, List<SizedFluidIngredient> fluidInputs,
            List<ItemStack> itemOutputs, List<FluidStack> fluidOutputs) {
        this.itemInputs = List.copyOf(itemInputs);
        this.fluidInputs = List.copyOf(fluidInputs);
        this.itemOutputs = List.copyOf(itemOutputs);
        this.fluidOutputs = List.copyOf(fluidOutputs);
    }

    public List<IngredientWithSize> getItemInputs() {
        return itemInputs;
    }

    public List<SizedFluidIngredient> getFluidInputs() {
        return fluidInputs;
    }

    public List<ItemStack> getItemOutputs() {
        return itemOutputs;
    }

    public List<FluidStack> getFluidOutputs() {
        return fluidOutputs;
    }

    /** Each sized item input must be found among the given stacks (fluids are checked by the machine). */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        for (IngredientWithSize need : itemInputs) {
            int found = 0;
            for (int i = 0; i < in.size(); i++)
                if (need.getBaseIngredient().test(in.getItem(i))) found += in.getItem(i).getCount();
            if (found < need.getCount()) return false;
        }
        return true;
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
        return itemOutputs.isEmpty() ? ItemStack.EMPTY : itemOutputs.getFirst();
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub; the mod's own recipes return a registered serializer, which the game
        // needs to read them from data packs and send them to clients.
        return null;
    }
}
