// Stand-in for Immersive Engineering's CrusherRecipe: an item crushed into an output and chance outputs.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

public class CrusherRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "crusher");
    /**
     * The recipe type is registered directly when this class first loads, while Immersive
     * Engineering registers it through a deferred register during mod loading.
     */
    public static final RecipeType<CrusherRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<CrusherRecipe>simple(ID));
    public static final CachedRecipeList<CrusherRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    public final Ingredient input;
    public final ItemStack output;
    public final List<StackWithChance> secondaryOutputs;

    public CrusherRecipe(Ingredient input, ItemStack output, List<StackWithChance> secondaryOutputs) {
        super(List.of(), List.of(), List.of(output), List.of());
        this.input = input;
        this.output = output;
        this.secondaryOutputs = List.copyOf(secondaryOutputs);
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
