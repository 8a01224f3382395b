// Stand-in for Immersive Engineering's MetalPressRecipe: an item pressed in a mold (kept) into the output.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class MetalPressRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "metal_press");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<MetalPressRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<MetalPressRecipe>simple(ID));
    public static final CachedRecipeList<MetalPressRecipe> STANDARD_RECIPES = new CachedRecipeList<>(() -> TYPE);

    public final IngredientWithSize input;
    public final Item mold;
    public final ItemStack output;

    public MetalPressRecipe(IngredientWithSize input, Item mold, ItemStack output) {
        super(List.of(input), List.of(), List.of(output), List.of());
        this.input = input;
        this.mold = mold;
        this.output = output;
    }

    /** The press recipe for this input and mold, or null. */
    public static RecipeHolder<MetalPressRecipe> findRecipe(ItemStack input, ItemStack mold, Level level) {
        for (RecipeHolder<MetalPressRecipe> holder : STANDARD_RECIPES.getRecipes(level))
            if (mold.is(holder.value().mold) && holder.value().input.test(input)) return holder;
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
