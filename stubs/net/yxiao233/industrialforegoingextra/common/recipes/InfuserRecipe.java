// Stand-in for Industrial Foregoing Extra's InfuserRecipe: an item soaked in a fluid becomes the output.
package net.yxiao233.industrialforegoingextra.common.recipes;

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

public class InfuserRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("industrialforegoingextra", "infuser");
    public static final RecipeType<InfuserRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<InfuserRecipe>simple(ID));

    /** The item infused, with its count. */
    public final ItemStack input;
    public final FluidStack inputFluid;
    public final ItemStack output;

    public InfuserRecipe(ItemStack input, FluidStack inputFluid, ItemStack output) {
        this.input = input;
        this.inputFluid = inputFluid;
        this.output = output;
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && ItemStack.isSameItemSameComponents(input, in.getItem(0)) && in.getItem(0).getCount() >= input.getCount();
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null only in this stub; the mod's own class returns its registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
