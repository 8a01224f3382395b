// Stand-in for Molecular Manipulator's OmniBatchProbe: a pattern and the most crafts wanted in one batch.
package com.atir.molecularmanipulator.api.crafting;

import appeng.api.crafting.IPatternDetails;

public record OmniBatchProbe(IPatternDetails pattern, long requestedMaxCrafts) {
}
