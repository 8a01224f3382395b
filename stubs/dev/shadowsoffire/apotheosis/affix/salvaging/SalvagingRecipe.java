// Stand-in for Apotheosis's SalvagingRecipe: an input ingredient salvaged into outputs with count ranges.
package dev.shadowsoffire.apotheosis.affix.salvaging;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class SalvagingRecipe implements Recipe<SingleRecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("apotheosis", "salvaging");
    public static final RecipeType<SalvagingRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<SalvagingRecipe>simple(ID));

    /** One output: the stack and the inclusive range of its count. */
    public record OutputData(ItemStack stack, int min, int max) {
    }

    private final Ingredient input;
    private final List<OutputData> outputs;

    public SalvagingRecipe(Ingredient input, List<OutputData> outputs) {
        this.input = input;
        this.outputs = List.copyOf(outputs);
    }

    public boolean matches(ItemStack stack) {
        return input.test(stack);
    }

    public List<OutputData> getOutputs() {
        return outputs;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return matches(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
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
        // The stub gives null here, unlike Apotheosis, where salvaging recipes come from data
        // packs through a registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
