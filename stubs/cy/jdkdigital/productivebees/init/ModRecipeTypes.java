// Stand-in for Productive Bees' ModRecipeTypes: its recipe types, registered as productivebees:<name>.
package cy.jdkdigital.productivebees.init;

import cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeFishingRecipe;
import cy.jdkdigital.productivebees.common.recipe.BeeSpawningRecipe;
import cy.jdkdigital.productivebees.common.recipe.ItemConversionRecipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModRecipeTypes {
    private static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "productivebees");

    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeSpawningRecipe>> BEE_SPAWNING_TYPE = register("bee_spawning");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeBreedingRecipe>> BEE_BREEDING_TYPE = register("bee_breeding");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeConversionRecipe>> BEE_CONVERSION_TYPE = register("bee_conversion");
    public static final DeferredHolder<RecipeType<?>, RecipeType<ItemConversionRecipe>> ITEM_CONVERSION_TYPE = register("item_conversion");
    public static final DeferredHolder<RecipeType<?>, RecipeType<BeeFishingRecipe>> BEE_FISHING_TYPE = register("bee_fishing");

    private ModRecipeTypes() {
    }

    /** The type goes into the registry at once; the holder finds it there by id. */
    private static <T extends Recipe<?>> DeferredHolder<RecipeType<?>, RecipeType<T>> register(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("productivebees", name);
        // The type goes into the registry when the class loads, whereas the mod adds its recipe
        // types only through the DeferredRegister during registration.
        RecipeType<T> type = Registry.register(BuiltInRegistries.RECIPE_TYPE, id, RecipeType.simple(id));
        return RECIPE_TYPES.register(name, () -> type);
    }
}
