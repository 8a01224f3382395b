// Stand-in for Industrial Foregoing's LaserDrillFluidRecipe: a lens (catalyst) that makes the fluid laser drill pump a fluid.
package com.buuz135.industrial.recipe;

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
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public class LaserDrillFluidRecipe implements Recipe<SingleRecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("industrialforegoing", "laser_drill_fluid");
    public static final RecipeType<LaserDrillFluidRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<LaserDrillFluidRecipe>simple(ID));

    public final SizedFluidIngredient output;
    /** The lens the drill must hold. */
    public final Ingredient catalyst;

    public LaserDrillFluidRecipe(SizedFluidIngredient output, Ingredient catalyst) {
        this.output = output;
        this.catalyst = catalyst;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        // Only the lens is checked here; Industrial Foregoing's recipe also limits where the drill
        // works through rarity entries for biomes and depth.
        return catalyst.test(in.item());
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
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
