// Stand-in for Mystical Agriculture's AwakeningRecipe: altar item, eight pedestal items and four essence stacks make the output.
package com.blakebr0.mysticalagriculture.crafting.recipe;

import com.blakebr0.mysticalagriculture.api.crafting.IAwakeningRecipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class AwakeningRecipe implements IAwakeningRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("mysticalagriculture", "awakening");
    public static final RecipeType<AwakeningRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<AwakeningRecipe>simple(ID));

    private final Ingredient altar;
    private final NonNullList<Ingredient> inputs;
    private final List<ItemStack> essences;
    private final ItemStack result;

    public AwakeningRecipe(Ingredient altar, List<Ingredient> inputs, List<ItemStack> essences, ItemStack result) {
        this.altar = altar;
        this.inputs = NonNullList.create();
        this.inputs.addAll(inputs);
        this.essences = List.copyOf(essences);
        this.result = result;
    }

    @Override
    public Ingredient getAltarIngredient() {
        return altar;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return inputs;
    }

    @Override
    public List<ItemStack> getEssences() {
        return essences;
    }

    /** Slot 0 is the altar, the other slots the pedestals; essences are paid by the altar's vessels. */
    @Override
    public boolean matches(CraftingInput in, Level level) {
        return in.size() > 0 && altar.test(in.getItem(0)) && InfusionRecipe.pedestals(in, inputs);
    }

    @Override
    public ItemStack assemble(CraftingInput in, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub; Mystical Agriculture's awakening recipe returns its registered
        // serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
