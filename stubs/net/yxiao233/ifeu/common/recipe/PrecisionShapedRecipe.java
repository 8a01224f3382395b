// Stand-in for Industrial Foregoing Extended Utilities's PrecisionShapedRecipe: a grid of ingredients crafted precisely, without fluid.
package net.yxiao233.ifeu.common.recipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class PrecisionShapedRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ifeu", "precision_shaped");
    public static final RecipeType<PrecisionShapedRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<PrecisionShapedRecipe>simple(ID));

    /** One ingredient per grid cell (placeholders for blank cells) or, shapeless, per input. */
    public final List<Ingredient> inputs;
    public final ItemStack output;

    public PrecisionShapedRecipe(List<Ingredient> inputs, ItemStack output) {
        this.inputs = List.copyOf(inputs);
        this.output = output;
    }

    /** Cell i must satisfy ingredient i. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        if (in.size() < inputs.size()) return false;
        for (int i = 0; i < inputs.size(); i++) if (!inputs.get(i).test(in.getItem(i))) return false;
        return true;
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
