// Stand-in for Mystical Agriculture's InfusionRecipe: centre item on the altar plus pedestal items make the output.
package com.blakebr0.mysticalagriculture.crafting.recipe;

import com.blakebr0.mysticalagriculture.api.crafting.IInfusionRecipe;

import java.util.ArrayList;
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

public class InfusionRecipe implements IInfusionRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("mysticalagriculture", "infusion");
    public static final RecipeType<InfusionRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<InfusionRecipe>simple(ID));

    private final Ingredient altar;
    private final NonNullList<Ingredient> inputs;
    private final ItemStack result;

    public InfusionRecipe(Ingredient altar, List<Ingredient> inputs, ItemStack result) {
        this.altar = altar;
        this.inputs = NonNullList.create();
        this.inputs.addAll(inputs);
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

    /** Slot 0 is the altar; the other slots are the pedestals, in any order. */
    @Override
    public boolean matches(CraftingInput in, Level level) {
        return in.size() > 0 && altar.test(in.getItem(0)) && pedestals(in, inputs);
    }

    static boolean pedestals(CraftingInput in, List<Ingredient> needed) {
        List<Ingredient> open = new ArrayList<>(needed.stream().filter(i -> !i.isEmpty()).toList());
        for (int i = 1; i < in.size(); i++) {
            ItemStack stack = in.getItem(i);
            if (stack.isEmpty()) continue;
            int at = -1;
            for (int j = 0; j < open.size() && at < 0; j++) if (open.get(j).test(stack)) at = j;
            if (at < 0) return false;
            open.remove(at);
        }
        return open.isEmpty();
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
        // Null in this stub; Mystical Agriculture's infusion recipe returns its registered
        // serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
