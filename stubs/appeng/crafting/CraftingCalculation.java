// Stand-in for AE2's CraftingCalculation: plans a job from the network's stock and the grid's patterns.
package appeng.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.me.service.CraftingService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.Level;

public final class CraftingCalculation {
    private static final int MAX_DEPTH = 32;

    private final Level level;
    private final CraftingService crafting;
    private final KeyCounter available;
    private final KeyCounter used = new KeyCounter();
    private final KeyCounter missing = new KeyCounter();
    private final Map<IPatternDetails, Long> patternTimes = new LinkedHashMap<>();
    private final Deque<AEKey> crafting_stack = new ArrayDeque<>();

    private CraftingCalculation(Level level, CraftingService crafting, KeyCounter available) {
        this.level = level;
        this.crafting = crafting;
        this.available = available;
    }

    /** Plans crafting `amount` of `what`: stock is used for ingredients, missing ingredients are reported. */
    public static CraftingPlan run(Level level, CraftingService crafting, KeyCounter stock, AEKey what, long amount,
            CalculationStrategy strategy) {
        // The strategy argument is ignored, so the plan always covers the full amount and lists
        // whatever is missing. In AE2, CalculationStrategy.CRAFT_LESS instead makes the
        // calculation plan a smaller amount that can actually be crafted.
        KeyCounter available = new KeyCounter();
        available.addAll(stock);
        CraftingCalculation calculation = new CraftingCalculation(level, crafting, available);
        calculation.craft(what, amount, 0);
        calculation.used.removeZeros();
        calculation.missing.removeZeros();
        return new CraftingPlan(new GenericStack(what, amount), !calculation.missing.isEmpty(), calculation.used,
                calculation.missing, Map.copyOf(calculation.patternTimes));
    }

    /** Takes what it can from stock, crafts the rest. */
    private void request(AEKey what, long amount, int depth) {
        long fromStock = Math.min(amount, Math.max(0, available.get(what)));
        if (fromStock > 0) {
            available.remove(what, fromStock);
            used.add(what, fromStock);
        }
        if (amount > fromStock) craft(what, amount - fromStock, depth);
    }

    private void craft(AEKey what, long amount, int depth) {
        var patterns = crafting.getCraftingFor(what);
        if (patterns.isEmpty() || depth > MAX_DEPTH || crafting_stack.contains(what)) {
            missing.add(what, amount);
            return;
        }
        IPatternDetails pattern = patterns.iterator().next();
        long perRun = 0;
        for (GenericStack output : pattern.getOutputs()) {
            if (output.what().equals(what)) perRun += output.amount();
        }
        if (perRun <= 0) {
            missing.add(what, amount);
            return;
        }
        long runs = (amount + perRun - 1) / perRun;
        patternTimes.merge(pattern, runs, Long::sum);
        // By-products and surplus become available for later steps of the plan.
        for (GenericStack output : pattern.getOutputs()) {
            long produced = output.amount() * runs - (output.what().equals(what) ? amount : 0);
            if (produced > 0) available.add(output.what(), produced);
        }
        crafting_stack.push(what);
        for (IPatternDetails.IInput input : pattern.getInputs()) {
            GenericStack choice = choose(input, runs);
            request(choice.what(), choice.amount() * input.getMultiplier() * runs, depth + 1);
        }
        crafting_stack.pop();
    }

    /** The first alternative the stock covers, else the first that can be crafted, else the first. */
    private GenericStack choose(IPatternDetails.IInput input, long runs) {
        GenericStack[] options = input.getPossibleInputs();
        for (GenericStack option : options) {
            if (available.get(option.what()) >= option.amount() * input.getMultiplier() * runs
                    && input.isValid(option.what(), level)) {
                return option;
            }
        }
        for (GenericStack option : options) {
            if (crafting.isCraftable(option.what())) return option;
        }
        return options[0];
    }
}
