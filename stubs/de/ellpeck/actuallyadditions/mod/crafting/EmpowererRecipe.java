// Stand-in for Actually Additions' EmpowererRecipe: a centre item plus four stand items, for energy over time.
package de.ellpeck.actuallyadditions.mod.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class EmpowererRecipe implements Recipe<RecipeInput> {
    private final ItemStack output;
    private final Ingredient input;
    private final Ingredient standOne;
    private final Ingredient standTwo;
    private final Ingredient standThree;
    private final Ingredient standFour;
    private final int energyPerStand;
    private final int time;

    public EmpowererRecipe(ItemStack output, Ingredient input, Ingredient standOne, Ingredient standTwo,
            Ingredient standThree, Ingredient standFour, int energyPerStand, int time) {
        this.output = output.copy();
        this.input = input;
        this.standOne = standOne;
        this.standTwo = standTwo;
        this.standThree = standThree;
        this.standFour = standFour;
        this.energyPerStand = energyPerStand;
        this.time = time;
    }

    public ItemStack getOutput() {
        return output;
    }

    public Ingredient getInput() {
        return input;
    }

    public Ingredient getStandOne() {
        return standOne;
    }

    public Ingredient getStandTwo() {
        return standTwo;
    }

    public Ingredient getStandThree() {
        return standThree;
    }

    public Ingredient getStandFour() {
        return standFour;
    }

    public int getEnergyPerStand() {
        return energyPerStand;
    }

    public int getTime() {
        return time;
    }

    /** Slot 0 is the centre; slots 1-4 are the stands, in any order. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        if (in.size() < 5 || !input.test(in.getItem(0))) {
            return false;
        }
        List<Ingredient> left = new ArrayList<>(List.of(standOne, standTwo, standThree, standFour));
        for (int i = 1; i < 5; i++) {
            int found = -1;
            for (int j = 0; j < left.size() && found < 0; j++) {
                if (left.get(j).test(in.getItem(i))) {
                    found = j;
                }
            }
            if (found < 0) {
                return false;
            }
            left.remove(found);
        }
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    /** Built in code here, not read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, whereas Actually Additions reads empowering recipes from data packs
        // through a serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return ActuallyRecipes.Types.EMPOWERING.get();
    }
}
