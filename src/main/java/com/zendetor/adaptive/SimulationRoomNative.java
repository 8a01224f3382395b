/*
 * Adapts lightning simulation recipes for the adaptive machines: recipes turns each complete
 * recipe of the lightning simulation type into a sorted list of NativeRecipes.Entry values, match
 * checks that item slots can feed a number of copies and totals what each slot gives up, and
 * lightning works out which lightning keys and amounts those copies would draw from ME storage.
 * match and lightning each build a private LightningSimulationChamberInventory with an empty
 * change callback and update it copy by copy, so each later copy is planned against what earlier
 * copies already used. Storage is only queried in simulate mode here.
 */
package com.zendetor.adaptive;

import appeng.api.config.Actionable;
import appeng.api.config.PowerUnit;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.moakiee.ae2lt.machine.lightningchamber.LightningSimulationChamberInventory;
import com.moakiee.ae2lt.machine.lightningchamber.recipe.LightningSimulationRecipe;
import com.moakiee.ae2lt.machine.lightningchamber.recipe.LightningSimulationRecipeInput;
import com.moakiee.ae2lt.machine.lightningchamber.recipe.LightningSimulationRecipeMatch;
import com.moakiee.ae2lt.machine.lightningchamber.recipe.LightningSimulationRecipeService;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.fluids.FluidStack;

public final class SimulationRoomNative {
    static final int CAPACITY_FE = 20_000_000;
    public static final int SLOT_LIMIT = 8192;
    static final String RECIPE_CLASS =
            "com.moakiee.ae2lt.machine.lightningchamber.recipe.LightningSimulationRecipe";

    @SuppressWarnings({"rawtypes", "unchecked"})
    static List<NativeRecipes.Entry> recipes(RecipeManager manager) {
        // Order is higher priority first, then more input entries, then larger total input count,
        // then recipe id text ascending as the final tiebreak. Example: two priority-0 recipes
        // with 3 and 2 inputs put the 3-input one first in the returned list.
        var comparator = Comparator.<RecipeHolder<LightningSimulationRecipe>>comparingInt(
                holder -> holder.value().priority()).reversed()
                .thenComparing(holder -> holder.value().inputs().size(), Comparator.reverseOrder())
                .thenComparing(holder -> holder.value().totalInputCount(), Comparator.reverseOrder())
                .thenComparing(holder -> holder.id().toString());
        // The cast through List<?> reinterprets the stream's element type, and the raw cast lets
        // the registered type be read as the simulation recipe type; incomplete recipes are
        // dropped before sorting.
        return (List<NativeRecipes.Entry>) (List<?>) manager
                .getAllRecipesFor((RecipeType<LightningSimulationRecipe>) (RecipeType) ModRecipeTypes.LIGHTNING_SIMULATION_TYPE.get()).stream()
                .filter(holder -> !holder.value().isIncomplete())
                .sorted(comparator)
                .map(holder -> {
                    var recipe = holder.value();
                    // Energy is stored as the recipe's FE total converted to AE units, and the
                    // result stack is copied so the entry does not share the recipe's own stack.
                    return new NativeRecipes.Entry(holder.id(), recipe, List.of(),
                            stack -> true, 0, List.of(recipe.getResultStack().copy()),
                            FluidStack.EMPTY, PowerUnit.FE.convertTo(PowerUnit.AE, recipe.totalEnergy()),
                            recipe.lightningCost(), recipe.lightningTier());
                })
                .toList();
    }

    /**
     * Returns null as soon as one copy cannot be planned, otherwise the summed consumption per
     * slot over all copies.
     */
    static int[] match(Object value, List<ItemStack> slots, int copies) {
        var recipe = (LightningSimulationRecipe) value;
        var snapshot = new LightningSimulationChamberInventory(() -> {
        });

        for (var slot = 0; slot < slots.size(); slot++) {
            snapshot.setItemDirect(slot, slots.get(slot));
        }

        // Only the first three slots are tallied. Example: copies = 2 and a plan that takes 1 from
        // slot 0 and 4 from slot 2 each time gives {2, 0, 8}.
        var consumed = new int[3];
        for (var copy = 0; copy < copies; copy++) {
            var plan = recipe.planMatch(LightningSimulationRecipeInput.fromInventory(snapshot));
            if (plan.isEmpty()) {
                return null;
            }

            for (var slot = 0; slot < consumed.length; slot++) {
                var amount = plan.get().getConsumptionForSlot(slot);
                consumed[slot] += amount;
                // Shrinking the snapshot makes the next planMatch see only what is left, so asking
                // for more copies than the slots can feed returns null.
                snapshot.getStackInSlot(slot).shrink(amount);
            }
        }

        return consumed;
    }

    public static Map<AEKey, Long> lightning(NativeRecipes.Entry recipe, ItemStack matrix, int copies,
            MEStorage storage, IActionSource source) {
        // Simulated extraction with Long.MAX_VALUE reads how much of each lightning key storage
        // holds without removing any.
        var availableHigh = storage.extract(LightningKey.HIGH_VOLTAGE, Long.MAX_VALUE, Actionable.SIMULATE, source);
        var availableExtreme = storage.extract(
                LightningKey.EXTREME_HIGH_VOLTAGE, Long.MAX_VALUE, Actionable.SIMULATE, source);
        var snapshot = new LightningSimulationChamberInventory(() -> {
        });
        snapshot.setItemDirect(3, matrix);
        var requirements = new LinkedHashMap<AEKey, Long>();

        for (var copy = 0; copy < copies; copy++) {
            var plan = LightningSimulationRecipeService.resolveLightningConsumption(
                    snapshot, (LightningKey.Tier) recipe.tier(), recipe.lightning(), availableHigh, availableExtreme);
            if (plan.isEmpty()) {
                return null;
            }
            var requirement = plan.get();
            // Amounts for the same key are summed with addExact, which throws ArithmeticException
            // on long overflow; the LinkedHashMap keeps keys in order of first use, and the local
            // counter for the chosen key then drops so the next copy is resolved against what
            // remains.
            requirements.merge(requirement.key(), requirement.amount(), Math::addExact);
            if (requirement.key().equals(LightningKey.HIGH_VOLTAGE)) {
                availableHigh -= requirement.amount();
            } else {
                availableExtreme -= requirement.amount();
            }
        }

        return requirements;
    }
}
