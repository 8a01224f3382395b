// Stand-in for AE2 Crystal Science's CircuitEtcherRecipe: sized item inputs etched into the result for an energy cost.
package io.github.lounode.ae2cs.common.recipe;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public record CircuitEtcherRecipe(List<SizedIngredient> required, ItemStack result, int energyCost) implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ae2cs", "circuit_etcher");
    public static final RecipeType<CircuitEtcherRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<CircuitEtcherRecipe>simple(ID));

    public CircuitEtcherRecipe {
        required = List.copyOf(required);
    }

    /** Each sized input must be found among the given stacks. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        for (SizedIngredient need : required) {
            int found = 0;
            for (int i = 0; i < in.size(); i++) if (need.ingredient().test(in.getItem(i))) found += in.getItem(i).getCount();
            if (found < need.count()) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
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
        // Null in this stub, unlike Minecraft recipe types loaded from data packs, whose
        // serializer reads and syncs them.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
