// Stand-in for Molecular Manipulator's OmniBatchCraftingProvider: a provider that admits batches after a probe.
package com.atir.molecularmanipulator.api.crafting;

public interface OmniBatchCraftingProvider {
    /** Null when no batch is admitted. */
    OmniBatchAdmission prepareOmniBatch(OmniBatchProbe probe);
}
