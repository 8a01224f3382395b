// Stand-in for Actually Additions' ActuallyRecipes: its recipe types (actuallyadditions:laser, :empower).
package de.ellpeck.actuallyadditions.mod.crafting;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public final class ActuallyRecipes {
    private ActuallyRecipes() {
    }

    public static final class Types {
        private static final RecipeType<LaserRecipe> LASER_TYPE = register("laser");
        private static final RecipeType<EmpowererRecipe> EMPOWERING_TYPE = register("empower");

        public static final Supplier<RecipeType<LaserRecipe>> LASER = () -> LASER_TYPE;
        public static final Supplier<RecipeType<EmpowererRecipe>> EMPOWERING = () -> EMPOWERING_TYPE;

        private Types() {
        }

        private static <T extends Recipe<?>> RecipeType<T> register(String name) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("actuallyadditions", name);
            return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, RecipeType.simple(id));
        }
    }
}
