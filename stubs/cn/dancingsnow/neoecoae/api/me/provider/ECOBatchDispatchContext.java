// Stand-in for NeoECOAE's ECOBatchDispatchContext: the pattern, job and expected outputs of a fast-path dispatch.
package cn.dancingsnow.neoecoae.api.me.provider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.GenericStack;

import java.util.List;
import java.util.UUID;

/** outputs are those of one craft; containerItems are items that come back from the crafting grid. */
public record ECOBatchDispatchContext(IPatternDetails pattern, UUID craftingJobId, List<GenericStack> outputs,
        List<GenericStack> containerItems) {
}
