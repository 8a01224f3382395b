/*
 * Looks up crystal catalyzer recipes in the level's recipe manager, keeps those the
 * "adaptive/catalyzer" processing rules allow, and turns a match into a detached Recipe snapshot.
 * known and choices report which items act as catalysts, while find and matching return the first
 * allowed recipe fitting a mode, catalyst and fluid. copies and duration then size a batch.
 */
package com.zendetor.adaptive;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.zendetor.processing.MachineProcessingRecipes;
import com.moakiee.ae2lt.machine.crystalcatalyzer.recipe.CrystalCatalyzerRecipe;
import com.moakiee.ae2lt.machine.crystalcatalyzer.recipe.CrystalCatalyzerRecipeInput;
import com.moakiee.ae2lt.machine.crystalcatalyzer.recipe.Mode;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModRecipeTypes;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public final class CrystalCatalyzerRecipes {
    /**
     * Per-machine bounds used by copies: at most OUTPUT_LIMIT / unitsPerCopy copies, and also at
     * most CATALYST_LIMIT / perCatalyst when a recipe consumes catalysts.
     */
    public static final int CATALYST_LIMIT = 256;
    public static final int OUTPUT_LIMIT = 16_384;
    public static final int FLUID_CAPACITY = 16_000;
    public static final int ENERGY_CAPACITY_FE = 1_000_000;
    public static final int MATRIX_MULTIPLIER = 8;
    public static final long MAX_FE_PER_TICK = 200_000L;

    private CrystalCatalyzerRecipes() {
    }

    /**
     * output and fluid are copies, energyFe is the rule-adjusted cost clamped to int, and ticks
     * comes from the mode's minimum process time rather than from the recipe.
     */
    public record Recipe(ItemStack output, FluidStack fluid, int perCatalyst, int energyFe, AEKey lightningKey,
                         int lightning, int ticks) {
    }

    /**
     * With no level or an unbound recipe type this yields an empty list, so callers find no
     * catalysts and no recipe.
     */
    private static List<RecipeHolder<CrystalCatalyzerRecipe>> loaded(Level level) {
        if (level == null || !ModRecipeTypes.CRYSTAL_CATALYZER_TYPE.isBound()) return List.of();
        var rules = MachineProcessingRecipes.forMachine(level, "adaptive/catalyzer");
        return level.getRecipeManager().getAllRecipesFor(ModRecipeTypes.CRYSTAL_CATALYZER_TYPE.get()).stream()
                .filter(holder -> rules.allows(holder.id()))
                .toList();
    }

    public static boolean known(Level level, ItemStack stack) {
        if (stack.isEmpty()) return false;
        return loaded(level).stream().map(RecipeHolder::value).anyMatch(recipe ->
                recipe.catalyst().isPresent() && recipe.catalyst().get().test(stack) && !recipe.getOutputTemplate().isEmpty());
    }

    /**
     * Recipes are visited in id order and items are keyed by AEItemKey, so each catalyst item
     * appears once, as a single-count copy, at the position of its first recipe.
     */
    public static List<ItemStack> choices(Level level) {
        var result = new LinkedHashMap<AEItemKey, ItemStack>();
        loaded(level).stream()
                .sorted(Comparator.comparing(RecipeHolder::id))
                .map(RecipeHolder::value)
                .forEach(recipe -> {
                    if (recipe.getOutputTemplate().isEmpty()) return;
                    recipe.catalyst().ifPresent(catalyst -> {
                        for (var stack : catalyst.getItems()) {
                            if (!stack.isEmpty() && catalyst.test(stack))
                                result.putIfAbsent(AEItemKey.of(stack), stack.copyWithCount(1));
                        }
                    });
                });
        return List.copyOf(result.values());
    }

    public static Recipe find(Level level, ItemStack catalyst, boolean dust, FluidStack preferredFluid) {
        return find(level, catalyst, dust, preferredFluid, false);
    }

    /**
     * Unlike find, the fluid is mandatory and the recipe's own matches check must also pass; an
     * empty fluid returns null at once.
     */
    public static Recipe matching(Level level, ItemStack catalyst, boolean dust, FluidStack fluid) {
        return fluid.isEmpty() ? null : find(level, catalyst, dust, fluid, true);
    }

    private static Recipe find(Level level, ItemStack catalyst, boolean dust, FluidStack preferredFluid,
                               boolean requireInputs) {
        var mode = dust ? Mode.DUST : Mode.CRYSTAL;
        var input = requireInputs ? new CrystalCatalyzerRecipeInput(catalyst, preferredFluid) : null;
        for (var entry : loaded(level)) {
        var recipe = entry.value();
            // A catalyst-free recipe matches only an empty catalyst stack and vice versa; an empty
            // preferred fluid places no constraint on the fluid.
            if (recipe.mode() != mode || recipe.catalyst().isEmpty() != catalyst.isEmpty()
                    || !catalyst.isEmpty() && !recipe.catalyst().orElseThrow().test(catalyst)
                    || requireInputs && !recipe.matches(input, level)
                    || !preferredFluid.isEmpty()
                    && !FluidStack.isSameFluidSameComponents(recipe.fluidInput(), preferredFluid))
                continue;
            var output = recipe.getOutputTemplate();
            var fluid = recipe.fluidInput();
            if (output.isEmpty() || fluid.isEmpty()) continue;
            var rules = MachineProcessingRecipes.forMachine(level, "adaptive/catalyzer");
            // A fee above the int range becomes Integer.MAX_VALUE instead of wrapping on the cast.
            var fee = (int) Math.min(Integer.MAX_VALUE, rules.fe(entry.id(), recipe.energyPerCycle()));
            return new Recipe(output.copy(), fluid.copy(), recipe.catalystCount(), fee,
                    LightningKey.of(recipe.lightningTier()), recipe.lightningCost(), mode.getMinProcessTicks());
        }
        return null;
    }

    /**
     * The result is the smallest of three bounds: catalyst supply times participants, per-machine
     * capacity times participants, and free output room. With 2 participants, 10 catalysts, 4 per
     * copy, 64 units per copy and room 1000: perMachine = min(256, 64) = 64, byCatalyst = 2 * 2 =
     * 4, capacity 128, room 15, so 4.
     */
    public static int copies(int participants, int catalystCount, int perCatalyst, int unitsPerCopy, long outputRoom) {
        if (participants <= 0 || unitsPerCopy <= 0) return 0;
        var perMachine = OUTPUT_LIMIT / unitsPerCopy;
        if (perCatalyst > 0) perMachine = Math.min(perMachine, CATALYST_LIMIT / perCatalyst);
        var byCatalyst = perCatalyst > 0 ? (catalystCount / perCatalyst) * (long) participants : participants;
        return (int) Math.min(Math.min(byCatalyst, (long) perMachine * participants), outputRoom / unitsPerCopy);
    }

    /**
     * Reduction is clamped to 0..80 percent, and the division rounds up with at least one tick:
     * base 7 at 50% gives (350 + 99) / 100 = 4.
     */
    public static int duration(int baseTicks, int reductionPercent) {
        return Math.max(1, (baseTicks * (100 - Math.clamp(reductionPercent, 0, 80)) + 99) / 100);
    }
}
