/*
 * Converts loaded Draconic Evolution fusion recipes into this mod's CoreRecipe form. read keeps
 * each IFusionRecipe and copies its catalyst, its counted ingredients, its tier index and its
 * energy cost. It also wraps the source recipe in a lambda that decides the result at craft time.
 * That lambda builds a throwaway Input inventory with one Injector per material, so the source
 * recipe's own checks and assemble run against plain stacks.
 */
package com.zendetor.integration;

import com.zendetor.fusion.CoreRecipe;
import com.brandon3055.brandonscore.api.TechLevel;
import com.brandon3055.draconicevolution.api.crafting.IFusionInjector;
import com.brandon3055.draconicevolution.api.crafting.IFusionInventory;
import com.brandon3055.draconicevolution.api.crafting.IFusionRecipe;
import com.brandon3055.draconicevolution.api.crafting.StackIngredient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class DraconicCoreRecipes {
    private DraconicCoreRecipes() {
    }

    /**
     * Holders whose value is not a fusion recipe are skipped, and an empty collection yields an
     * empty list.
     */
    public static List<CoreRecipe> read(Collection<RecipeHolder<?>> loaded) {
        List<CoreRecipe> result = new ArrayList<>();
        for (var holder : loaded) {
            if (holder.value() instanceof IFusionRecipe source) {
                // Parts follow the source recipe's ingredient order, each carrying its count and
                // its consume flag.
                List<CoreRecipe.Part> parts = source.fusionIngredients().stream()
                        .map(part -> new CoreRecipe.Part(
                                part.get(),
                                count(part.get()),
                                part.consume()))
                        .toList();
                CoreRecipe recipe = new CoreRecipe(
                        holder.id(),
                        source.getCatalyst(),
                        count(source.getCatalyst()),
                        source.getRecipeTier().index,
                        source.getEnergyCost(),
                        parts,
                        (level, registries, center, materials, tier) -> {
                            // The tier index is turned back into a TechLevel, the same index form
                            // stored from getRecipeTier above. canStartCraft receives null as its
                            // third argument, and if either check fails the result is
                            // ItemStack.EMPTY.
                            Input input = new Input(center, materials, TechLevel.byIndex(tier));
                            return source.matches(input, level)
                                    && source.canStartCraft(input, level, null)
                                    ? source.assemble(input, registries)
                                    : ItemStack.EMPTY;
                        }
                );
                // Recipes that fail CoreRecipe's own available() test are dropped here rather than
                // stored.
                if (recipe.available()) {
                    result.add(recipe);
                }
            }
        }
        return List.copyOf(result);
    }

    // StackIngredient 自带数量，其他配料按 1 计。
    private static int count(Ingredient ingredient) {
        return ingredient.getCustomIngredient() instanceof StackIngredient counted
                ? counted.getCount()
                : 1;
    }

    /**
     * Minimal IFusionInventory that exposes the catalyst as slot 0 and each injector's stack in
     * the slots after it. For example, three materials give size 4, and getItem(2) returns the
     * second material.
     */
    private static final class Input implements IFusionInventory {
        private ItemStack center;
        /**
         * Starts empty and changes only if the source recipe calls setOutputStack.
         */
        private ItemStack output = ItemStack.EMPTY;
        private final List<IFusionInjector> injectors;
        private final TechLevel tier;

        Input(ItemStack center, List<ItemStack> materials, TechLevel tier) {
            this.center = center;
            this.tier = tier;
            // Material stacks are copied, so a recipe that edits injector stacks leaves the
            // caller's list untouched; the center stack is not copied.
            this.injectors = materials.stream().map(stack -> (IFusionInjector) new Injector(stack.copy(), tier)).toList();
        }

        @Override
        public ItemStack getCatalystStack() {
            return center;
        }

        @Override
        public ItemStack getOutputStack() {
            return output;
        }

        @Override
        public void setCatalystStack(ItemStack stack) {
            center = stack;
        }

        @Override
        public void setOutputStack(ItemStack stack) {
            output = stack;
        }

        @Override
        public List<IFusionInjector> getInjectors() {
            return injectors;
        }

        @Override
        public TechLevel getMinimumTier() {
            return tier;
        }

        @Override
        public int size() {
            return injectors.size() + 1;
        }

        @Override
        public ItemStack getItem(int slot) {
            return slot == 0 ? center : injectors.get(slot - 1).getInjectorStack();
        }
    }

    /**
     * Injector holding one material stack at the crafting tier. Energy always reads 0, the energy
     * setters do nothing, and validate always reports true, so no energy state is tracked.
     */
    private static final class Injector implements IFusionInjector {
        private ItemStack stack;
        private final TechLevel tier;

        Injector(ItemStack stack, TechLevel tier) {
            this.stack = stack;
            this.tier = tier;
        }

        @Override
        public TechLevel getInjectorTier() {
            return tier;
        }

        @Override
        public ItemStack getInjectorStack() {
            return stack;
        }

        @Override
        public void setInjectorStack(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public long getInjectorEnergy() {
            return 0;
        }

        @Override
        public void setInjectorEnergy(long energy) {
        }

        @Override
        public void setEnergyRequirement(long energy, long rate) {
        }

        @Override
        public long getEnergyRequirement() {
            return 0;
        }

        @Override
        public boolean validate() {
            return true;
        }
    }
}
