/*
 * Runs one altar craft at a time. Each tick finds the first recipe that prepare turns into a plan,
 * counts progress against a snapshot of the nine input slots, and on completion draws AE energy,
 * writes the plan's leftover inputs back and delivers the result to slot 3. Two groups of state
 * work together: the matched* fields cache the recipe search, while workRecipe, workInputs, ticks
 * and duration describe the running craft and are what save and load persist. tick wraps advance
 * and calls onChanged only when progress, duration or the recipe id changed.
 */
package com.zendetor.processing;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;

import com.zendetor.InfusionEnergyStorage;
import com.zendetor.production.MultiplicationOutputs;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public final class InfusionProcessor {
    /**
     * Compared by reference, so handing in a different list instance forces a new search and drops
     * progress.
     */
    private List<SeedRecipe> matchedRecipes;
    private NonNullList<ItemStack> matchedInputs;
    private SeedRecipe matchedRecipe;
    private ResourceLocation workRecipe;
    /**
     * Snapshot of the input slots taken when the craft started; any later difference restarts it.
     */
    private NonNullList<ItemStack> workInputs = NonNullList.withSize(AltarInputs.COUNT, ItemStack.EMPTY);
    private int ticks;
    private int duration;

    public int ticks() {
        return ticks;
    }

    public int duration() {
        return duration;
    }

    public void tick(Container inventory, InfusionEnergyStorage energy, List<SeedRecipe> recipes,
            Function<SeedRecipe, SeedRecipe.Plan> prepare, int requiredTicks, Runnable onChanged) {
        int beforeTicks = ticks;
        int beforeDuration = duration;
        ResourceLocation beforeRecipe = workRecipe;
        advance(inventory, energy, recipes, prepare, requiredTicks);
        if (beforeTicks != ticks || beforeDuration != duration || !Objects.equals(beforeRecipe, workRecipe)) {
            onChanged.run();
        }
    }

    private void advance(Container inventory, InfusionEnergyStorage energy, List<SeedRecipe> recipes,
            Function<SeedRecipe, SeedRecipe.Plan> prepare, int requiredTicks) {
        // With no craft running, progress and duration read as zero.
        if (workRecipe == null) {
            ticks = 0;
            duration = 0;
        }
        // A new recipe list invalidates the running craft.
        if (matchedRecipes != null && matchedRecipes != recipes) {
            reset();
        }
        // The search runs only when the list or the inputs changed; the first accepted candidate
        // wins, so list order decides priority.
        if (matchedRecipes != recipes || !sameInputs(matchedInputs, inventory)) {
            matchedRecipes = recipes;
            matchedInputs = copyInputs(inventory);
            matchedRecipe = null;
            for (SeedRecipe candidate : recipes) {
                if (prepare.apply(candidate) != null) {
                    matchedRecipe = candidate;
                    break;
                }
            }
        }
        if (matchedRecipe == null) {
            reset();
            return;
        }

        // Restarts from zero if the recipe differs, the required time changed (for example when
        // cards change), or the inputs differ from the start snapshot.
        if (!matchedRecipe.id().equals(workRecipe) || duration != requiredTicks || !sameInputs(workInputs, inventory)) {
            reset();
            workRecipe = matchedRecipe.id();
            workInputs = copyInputs(inventory);
            duration = requiredTicks;
        }

        // prepare is called again every tick; a null plan means the cached match no longer
        // applies, so clearing matchedInputs forces a new search next tick.
        SeedRecipe.Plan plan = prepare.apply(matchedRecipe);
        if (plan == null) {
            matchedInputs = null;
            reset();
            return;
        }
        // Because && binds tighter than ||, the output-space check is skipped while the
        // multiplication upgrade is active; a full output or too little energy pauses the craft
        // without losing progress.
        if (!MultiplicationUpgrade.active(inventory) && !fitsOutput(inventory, plan.result()) || energy.getAECurrentPower() < plan.energyCost()) {
            return;
        }

        ticks = MachineTime.advance(matchedRecipe.id(), ticks, duration);
        if (ticks >= duration) {
            // Energy is drawn only here, once per finished craft.
            energy.extractAEPower(plan.energyCost(), Actionable.MODULATE, PowerMultiplier.ONE);
            MachineTime.completed(1);
            for (int i = 0; i < AltarInputs.COUNT; i++) {
                inventory.setItem(AltarInputs.slot(i), plan.inputsAfter().get(i).copy());
            }
            MultiplicationOutputs.deliver(inventory, new int[] { 3 },
                    List.of(MultiplicationUpgrade.product(inventory, plan.result(), 1)));
            // Clearing both fields lets the next tick start fresh and search again against the
            // changed inputs.
            workRecipe = null;
            matchedInputs = null;
        }
    }

    /**
     * Whether the output slot can take the result within the lower of the item
     * and container stack limits.
     */
    private static boolean fitsOutput(Container inventory, ItemStack result) {
        ItemStack current = inventory.getItem(3);
        int limit = Math.min(inventory.getMaxStackSize(), result.getMaxStackSize());
        // With a limit of 64 and a result of 2, a current stack of 62 fits but 63 does not.
        return result.getCount() <= limit
                && (current.isEmpty() || ItemStack.isSameItemSameComponents(current, result)
                        && current.getCount() <= limit - result.getCount());
    }

    private void reset() {
        workRecipe = null;
        ticks = 0;
        duration = 0;
    }

    private static boolean sameInputs(List<ItemStack> snapshot, Container inventory) {
        // A missing or wrongly sized snapshot counts as changed, so the caller rematches or
        // restarts.
        if (snapshot == null || snapshot.size() != AltarInputs.COUNT) {
            return false;
        }
        for (int i = 0; i < AltarInputs.COUNT; i++) {
            // ItemStack.matches compares item, components and count, so any count change counts as
            // different.
            if (!ItemStack.matches(snapshot.get(i), inventory.getItem(AltarInputs.slot(i)))) {
                return false;
            }
        }
        return true;
    }

    private static NonNullList<ItemStack> copyInputs(Container inventory) {
        NonNullList<ItemStack> copy = NonNullList.withSize(AltarInputs.COUNT, ItemStack.EMPTY);
        for (int i = 0; i < AltarInputs.COUNT; i++) {
            copy.set(i, inventory.getItem(AltarInputs.slot(i)).copy());
        }
        return copy;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // An idle processor saves an empty tag.
        if (workRecipe != null) {
            tag.putString("Recipe", workRecipe.toString());
            tag.putInt("Ticks", ticks);
            tag.putInt("Duration", duration);
            ContainerHelper.saveAllItems(tag, workInputs, registries);
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Clearing the search cache makes the next tick search again; the loaded craft survives
        // only if that search finds the same id, duration and inputs.
        reset();
        matchedInputs = null;
        matchedRecipes = null;
        matchedRecipe = null;
        workRecipe = ResourceLocation.tryParse(tag.getString("Recipe"));
        if (workRecipe == null) {
            // If no id can be parsed, the processor stays idle.
            return;
        }
        duration = Math.clamp(tag.getInt("Duration"), 1, InfusionTiming.BASE_TICKS);
        // Ticks stay below duration, so a loaded craft is never already complete; a saved Duration
        // of 0 becomes 1, and Ticks then becomes 0.
        ticks = Math.clamp(tag.getInt("Ticks"), 0, duration - 1);
        workInputs = NonNullList.withSize(AltarInputs.COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, workInputs, registries);
    }
}
