// Stand-in for Immersive Engineering's ArcFurnaceRecipe: ore and additives smelted into outputs, slag and chance outputs.
package blusunrize.immersiveengineering.api.crafting;

import blusunrize.immersiveengineering.api.crafting.cache.CachedRecipeList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public class ArcFurnaceRecipe extends MultiblockRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("immersiveengineering", "arc_furnace");
    /**
     * The recipe type is registered straight into the built-in registry when this class first
     * loads; Immersive Engineering registers its recipe types through a deferred register during
     * mod loading.
     */
    public static final RecipeType<ArcFurnaceRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<ArcFurnaceRecipe>simple(ID));
    public static final CachedRecipeList<ArcFurnaceRecipe> RECIPES = new CachedRecipeList<>(() -> TYPE);

    /** Null for ordinary recipes; "Recycling" marks recycling recipes. */
    public final String specialRecipeType;
    public final ItemStack slag;
    public final List<StackWithChance> secondaryOutputs;

    public ArcFurnaceRecipe(List<IngredientWithSize> inputs, List<ItemStack> outputs, ItemStack slag,
            List<StackWithChance> secondaryOutputs, String specialRecipeType) {
        super(inputs, List.of(), outputs, List.of());
        this.slag = slag;
        this.secondaryOutputs = List.copyOf(secondaryOutputs);
        this.specialRecipeType = specialRecipeType;
    }

    public List<ItemStack> getBaseOutputs() {
        return getItemOutputs();
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
