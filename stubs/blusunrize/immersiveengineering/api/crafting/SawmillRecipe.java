// Stand-in for Immersive Engineering's SawmillRecipe: a log sawn into planks, with stripping and sawdust outputs.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class SawmillRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "sawmill");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<SawmillRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<SawmillRecipe>simple(ID));
    public static final CachedRecipeList<SawmillRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    public final Ingredient input;
    public final ItemStack output;
    /** Given when the log is stripped. */
    public final List<ItemStack> secondaryStripping;
    public final List<ItemStack> secondaryOutputs;

    public SawmillRecipe(Ingredient input, ItemStack output, List<ItemStack> secondaryStripping, List<ItemStack> secondaryOutputs) {
        super(List.of(), List.of(), List.of(output), List.of());
        this.input = input;
        this.output = output;
        this.secondaryStripping = List.copyOf(secondaryStripping);
        this.secondaryOutputs = List.copyOf(secondaryOutputs);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
