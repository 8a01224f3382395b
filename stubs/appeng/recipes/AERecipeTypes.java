// Stand-in for AE2's AERecipeTypes: AE2's recipe types (and their serializers), registered under ae2:<id>.
package appeng.recipes;

import appeng.recipes.handlers.InscriberRecipe;
import appeng.recipes.transform.TransformRecipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public final class AERecipeTypes {
    private AERecipeTypes() {
    }

    /**
     * Only the inscriber and transform types are registered in this stub, while AE2 registers
     * more, such as charger and entropy.
     */
    public static final RecipeType<InscriberRecipe> INSCRIBER = register("inscriber");
    public static final RecipeType<TransformRecipe> TRANSFORM = register("transform");

    static {
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ResourceLocation.fromNamespaceAndPath("ae2", "inscriber"),
                InscriberRecipe.SERIALIZER);
        Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ResourceLocation.fromNamespaceAndPath("ae2", "transform"),
                TransformRecipe.SERIALIZER);
    }

    private static <T extends Recipe<?>> RecipeType<T> register(String id) {
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("ae2", id);
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, key, new RecipeType<T>() {
            @Override
            public String toString() {
                return key.toString();
            }
        });
    }
}
