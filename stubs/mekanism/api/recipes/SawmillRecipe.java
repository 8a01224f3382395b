// Stand-in for Mekanism's SawmillRecipe: an item input giving a main output and a chanced secondary one.
package mekanism.api.recipes;

import java.util.List;

import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class SawmillRecipe extends MekanismRecipe<RecipeInput> {
    private final ItemStackIngredient input;
    private final ItemStack mainOutput;
    private final ItemStack secondaryOutput;
    /** Above 1 the whole part is certain, e.g. 1.25 gives one or two secondaries. */
    private final double secondaryChance;

    /**
     * Any chance and any outputs are accepted here, unlike Mekanism, whose sawmill recipe throws
     * for a chance below zero or above one, or for two empty outputs; so a chance like 1.25 exists
     * only in this stub.
     */
    public SawmillRecipe(RecipeType<?> type, ItemStackIngredient input, ItemStack mainOutput,
            ItemStack secondaryOutput, double secondaryChance) {
        super(type);
        this.input = input;
        this.mainOutput = mainOutput.copy();
        this.secondaryOutput = secondaryOutput.copy();
        this.secondaryChance = secondaryChance;
    }

    public ItemStackIngredient getInput() {
        return input;
    }

    public ChanceOutput getOutput(ItemStack in) {
        return new ChanceOutput(mainOutput, secondaryOutput, secondaryChance);
    }

    /** The main outputs the recipe can give (JEI display). */
    public List<ItemStack> getMainOutputDefinition() {
        return mainOutput.isEmpty() ? List.of() : List.of(mainOutput.copy());
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return in.size() > 0 && input.test(in.getItem(0));
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return mainOutput;
    }

    @Override
    public boolean isIncomplete() {
        return input.hasNoMatchingInstances() || mainOutput.isEmpty() && secondaryOutput.isEmpty();
    }

    public static class ChanceOutput {
        private final ItemStack main;
        private final ItemStack secondary;
        private final double chance;

        public ChanceOutput(ItemStack main, ItemStack secondary, double chance) {
            this.main = main;
            this.secondary = secondary;
            this.chance = chance;
        }

        public ItemStack getMainOutput() {
            return main.copy();
        }

        /** The most secondary output one operation can give. */
        public ItemStack getMaxSecondaryOutput() {
            if (secondary.isEmpty() || !(chance > 0)) {
                return ItemStack.EMPTY;
            }
            return secondary.copyWithCount(secondary.getCount() * (int) Math.ceil(chance));
        }
    }
}
