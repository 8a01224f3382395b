// Stand-in for NeoECOAE's ECOJobAwareCraftingProvider: a push that names the crafting job.
package cn.dancingsnow.neoecoae.api.me.provider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import java.util.UUID;

public interface ECOJobAwareCraftingProvider {
    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder, UUID craftingId);
}
