// Stand-in for AE2's IPatternDetails: a decoded pattern: its item, its inputs (with alternatives) and outputs.
package appeng.api.crafting;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.List;

import net.minecraft.world.level.Level;

public interface IPatternDetails {
    /** The encoded pattern item this was decoded from. */
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    default GenericStack getPrimaryOutput() {
        return getOutputs().getFirst();
    }

    interface IInput {
        /** Accepted stacks for one input slot, amounts per single pattern use. */
        GenericStack[] getPossibleInputs();

        /** How many times the slot's amount is needed per pattern use. */
        long getMultiplier();

        boolean isValid(AEKey input, Level level);
    }
}
