/*
 * Immutable JEI recipe for factory processing: input and output cells, each holding alternative
 * ingredients, plus a native energy cost where -1 means none. fits() accepts 1–9 cells per side
 * with no empty cell.
 */
package com.zendetor.integration.jei;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record FactoryProcessingJeiRecipe(
    ResourceLocation id,
    List<Cell> inputs,
    List<Cell> outputs,
    double nativeEnergyAE
) {
    public FactoryProcessingJeiRecipe(
        ResourceLocation id,
        List<Cell> inputs,
        List<Cell> outputs
    ) {
        this(id, inputs, outputs, -1);
    }

    public FactoryProcessingJeiRecipe {
        // List.copyOf gives unmodifiable copies and rejects null elements.
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    public boolean fits() {
        return !inputs.isEmpty()
            && inputs.size() <= 9
            && !outputs.isEmpty()
            && outputs.size() <= 9
            && inputs.stream().noneMatch(cell -> cell.alternatives().isEmpty())
            && outputs.stream().noneMatch(cell -> cell.alternatives().isEmpty());
    }

    /** One matrix cell with its alternative ingredients. */
    public record Cell(List<?> alternatives) {
        public Cell {
            // Copied the same way, so a cell's alternatives cannot change after construction.
            alternatives = List.copyOf(alternatives);
        }
    }
}
