/*
 * Gathers empowerer recipes for a level and matches five input stacks, a centre item plus four
 * stands, against them. forJei builds the list fresh on every call, with no cache: additions from
 * the "empowerer" MachineProcessingRecipes rules come first, then the allowed empowering recipes
 * from the recipe manager. find and accepts both scan that list. Matching compares items by id
 * only. It first tries to give each ingredient its own filled slot, and otherwise hands the work
 * to NativeRecipes.allocate.
 */
package com.zendetor.empowerer;

import appeng.api.config.PowerUnit;
import appeng.api.stacks.AEItemKey;

import com.zendetor.adaptive.NativeRecipes;
import com.zendetor.processing.MachineProcessingRecipes;

import de.ellpeck.actuallyadditions.mod.crafting.ActuallyRecipes;
import de.ellpeck.actuallyadditions.mod.crafting.EmpowererRecipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

public final class EmpowererRecipes {
    /**
     * amounts lines up with ingredients by index and gives how many items each needs per copy.
     */
    public record Entry(ResourceLocation id,
            List<Ingredient> ingredients,
            List<Integer> amounts,
            ItemStack output,
            long energyFe) {
        /**
         * Requires one item of each ingredient.
         */
        public Entry(ResourceLocation id, List<Ingredient> ingredients, ItemStack output, long energyFe) {
            this(id, ingredients, Collections.nCopies(ingredients.size(), 1), output, energyFe);
        }

        public double energyAe() {
            return PowerUnit.FE.convertTo(PowerUnit.AE, energyFe);
        }

        /**
         * Returns the items to take from each slot for the given number of copies, or null if the
         * materials do not fit.
         */
        public int[] allocate(List<ItemStack> materials, int copies) {
            return EmpowererRecipes.allocateItems(ingredients, amounts, materials, copies);
        }
    }

    private EmpowererRecipes() {
    }

    /**
     * One centre input and four stands, in the order given by ingredients(EmpowererRecipe).
     */
    public static final int INPUT_COUNT = 5;
    public static final int BASE_TICKS = 80;

    /**
     * Each speed step removes 10 ticks, but the result never drops below 1; for example, 3 steps
     * give 50 and 8 steps give 1.
     */
    public static int duration(int speedSteps) {
        return Math.max(1, BASE_TICKS - speedSteps * 10);
    }

    /**
     * Integer division drops the per-tick remainder before the total is multiplied by four stands.
     * For example, 1000 per stand over 300 ticks gives 3 per tick, 900 per stand and 3600 in all.
     * A negative per-stand value or non-positive ticks give -1, which forJei rejects.
     */
    public static long nativeTotalFe(int perStand, int nativeTicks) {
        return perStand >= 0 && nativeTicks > 0 ? 4L * (perStand / nativeTicks) * nativeTicks : -1;
    }

    public static List<Ingredient> ingredients(EmpowererRecipe recipe) {
        return List.of(recipe.getInput(), recipe.getStandOne(), recipe.getStandTwo(), recipe.getStandThree(),
                recipe.getStandFour());
    }

    /**
     * True when any ingredient of any recipe lists the stack's item, ignoring count and
     * components.
     */
    public static boolean accepts(Level level, ItemStack stack) {
        return level != null && !stack.isEmpty()
                && forJei(level).stream().anyMatch(recipe -> recipe.ingredients().stream().anyMatch(ingredient -> matchesId(ingredient, stack)));
    }

    /**
     * Returns the first recipe in forJei order that one copy can be made from, so additions win
     * over loaded recipes. It needs exactly five slots with at least one filled.
     */
    public static Entry find(Level level, List<ItemStack> materials) {
        if (level == null
                || materials.size() != INPUT_COUNT
                || materials.stream().allMatch(ItemStack::isEmpty)) {
            return null;
        }

        return forJei(level).stream()
                .filter(entry -> entry.allocate(materials, 1) != null)
                .findFirst()
                .orElse(null);
    }

    public static boolean matches(List<Ingredient> ingredients, List<ItemStack> materials) {
        return allocateItems(ingredients, Collections.nCopies(ingredients.size(), 1), materials, 1) != null;
    }

    /**
     * Compares only the item, so data components and counts are ignored.
     */
    private static boolean matchesId(Ingredient ingredient, ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }

        for (var item : ingredient.getItems()) {
            if (item.is(stack.getItem())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The result is indexed by slot. The distinct-slot search runs only when all five slots hold
     * items; if it fails, or any slot is empty, NativeRecipes.allocate decides with item-id needs.
     */
    private static int[] allocateItems(List<Ingredient> ingredients, List<Integer> amounts, List<ItemStack> materials, int copies) {
        if (ingredients.size() != INPUT_COUNT
                || materials.size() != INPUT_COUNT
                || copies < 1) {
            return null;
        }

        if (materials.stream().noneMatch(ItemStack::isEmpty)) {
            var bySlot = new int[INPUT_COUNT];
            if (assignDistinct(ingredients, amounts, materials, copies, 0, bySlot)) {
                return bySlot;
            }
        }

        var needs = new ArrayList<NativeRecipes.Need>(INPUT_COUNT);
        for (int i = 0; i < INPUT_COUNT; i++) {
            var ingredient = ingredients.get(i);
            needs.add(new NativeRecipes.Need(stack -> matchesId(ingredient, stack), amounts.get(i)));
        }

        return NativeRecipes.allocate(needs, materials, copies);
    }

    /**
     * A backtracking search that places each ingredient in turn into an unused slot holding enough
     * of a matching item. A nonzero bySlot value marks a slot as taken, and the slot is freed
     * again when the rest cannot be placed.
     */
    private static boolean assignDistinct(List<Ingredient> ingredients, List<Integer> amounts, List<ItemStack> materials, int copies, int ingredient, int[] bySlot) {
        if (ingredient == INPUT_COUNT) {
            return true;
        }

        var needed = (long) amounts.get(ingredient) * copies;
        for (int slot = 0; slot < INPUT_COUNT; slot++) {
            if (bySlot[slot] != 0
                    || materials.get(slot).getCount() < needed
                    || !matchesId(ingredients.get(ingredient), materials.get(slot))) {
                continue;
            }

            // The cast cannot overflow, since the slot's int count was checked to be at least
            // needed.
            bySlot[slot] = (int) needed;
            if (assignDistinct(ingredients, amounts, materials, copies, ingredient + 1, bySlot)) {
                return true;
            }
            bySlot[slot] = 0;
        }

        return false;
    }

    /**
     * Additions take their amounts from their AE item inputs in order. toIntExact throws if an
     * amount does not fit an int, and a negative energy becomes 4000 before conversion.
     */
    public static List<Entry> forJei(Level level) {
        if (level == null) return List.of();

        var rules = MachineProcessingRecipes.forMachine(level, "empowerer");
        var entries = new ArrayList<Entry>();

        for (var holder : rules.additions()) {
            var recipe = holder.value();
            var amounts = recipe.inputs().stream()
                    .filter(stack -> stack.what() instanceof AEItemKey)
                    .map(stack -> Math.toIntExact(stack.amount()))
                    .toList();

            entries.add(new Entry(holder.id(), recipe.itemInputs(), amounts, recipe.getResultItem(level.registryAccess()),
                    MachineProcessingRecipes.fe(recipe.energy() < 0 ? 4000 : recipe.energy())));
        }

        for (var holder : level.getRecipeManager().getAllRecipesFor(ActuallyRecipes.Types.EMPOWERING.get())) {
            if (!rules.allows(holder.id())) {
                continue;
            }

            var recipe = holder.value();
            var ingredients = ingredients(recipe);
            long fee = nativeTotalFe(recipe.getEnergyPerStand(), recipe.getTime());

            // Skips a loaded recipe whose energy is invalid, whose output is empty, or which has
            // an ingredient that lists no items.
            if (fee < 0
                    || recipe.getOutput().isEmpty()
                    || ingredients.stream().anyMatch(ingredient -> ingredient.getItems().length == 0)) {
                continue;
            }

            entries.add(new Entry(holder.id(), ingredients, recipe.getOutput().copy(), rules.fe(holder.id(), fee)));
        }

        return List.copyOf(entries);
    }
}
