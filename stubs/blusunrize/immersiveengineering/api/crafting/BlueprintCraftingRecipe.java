// Stand-in for Immersive Engineering's BlueprintCraftingRecipe: items crafted at the workbench with a blueprint of a category (kept).
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import blusunrize.immersiveengineering.api.IEApiDataComponents;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public class BlueprintCraftingRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "blueprint");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<BlueprintCraftingRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<BlueprintCraftingRecipe>simple(ID));
    public static final CachedRecipeList<BlueprintCraftingRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    private static final ResourceLocation BLUEPRINT = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "blueprint");

    public final String blueprintCategory;

    public BlueprintCraftingRecipe(String blueprintCategory, List<IngredientWithSize> inputs, ItemStack output) {
        super(inputs, List.of(), List.of(output), List.of());
        this.blueprintCategory = blueprintCategory;
    }

    /** A blueprint item of the category, or EMPTY when the blueprint item is not registered. */
    public static ItemStack getTypedBlueprint(String category) {
        return BuiltInRegistries.ITEM.getOptional(BLUEPRINT).map(item -> {
            ItemStack stack = new ItemStack(item);
            stack.set(IEApiDataComponents.BLUEPRINT_TYPE.get(), category);
            return stack;
        }).orElse(ItemStack.EMPTY);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
