// Stand-in for Mekanism's TileEntityNutritionalLiquifier: turns any food into nutritional paste.
package mekanism.common.tile.machine;

import mekanism.api.recipes.basic.BasicItemStackToFluidOptionalItemRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public class TileEntityNutritionalLiquifier extends TileEntityMekanism {
    public static final ResourceLocation NUTRITIONAL_PASTE = ResourceLocation.fromNamespaceAndPath("mekanism", "nutritional_paste");
    /** Paste (mB) per point of food value. */
    public static final int PASTE_PER_NUTRITION = 50;
    /** Recipes made here are built for the item at hand and never registered. */
    private static final RecipeType<BasicItemStackToFluidOptionalItemRecipe> LIQUIFICATION = new RecipeType<>() {
        @Override
        public String toString() {
            return "mekanism:nutritional_liquification";
        }
    };

    public TileEntityNutritionalLiquifier(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Null for non-food items or when the paste fluid is not registered. */
    public static BasicItemStackToFluidOptionalItemRecipe getRecipe(ItemStack stack) {
        FoodProperties food = stack.isEmpty() ? null : stack.get(DataComponents.FOOD);
        Fluid paste = BuiltInRegistries.FLUID.getOptional(NUTRITIONAL_PASTE).orElse(null);
        if (food == null || food.nutrition() <= 0 || paste == null) {
            return null;
        }
        ItemStack container = food.usingConvertsTo().map(ItemStack::copy).orElse(ItemStack.EMPTY);
        return new BasicItemStackToFluidOptionalItemRecipe(LIQUIFICATION,
                ItemStackIngredient.of(Ingredient.of(stack.getItem()), 1),
                new FluidStack(paste, food.nutrition() * PASTE_PER_NUTRITION), container);
    }
}
