package com.zendetor.integration.jei;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Display model for a reactor recipe. Each cell holds the JEI ingredient
 * objects ({@code ItemStack}s or {@code FluidStack}s) accepted in that slot.
 */
public record ReactorProcessingJeiRecipe(
        ResourceLocation id,
        List<Cell> inputs,
        List<Cell> outputs,
        double energy) {
    /**
     * The lists are copied so the record cannot change afterwards. List.copyOf also throws on a
     * null cell.
     */
    public ReactorProcessingJeiRecipe {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    public ReactorProcessingJeiRecipe(
            ResourceLocation id,
            List<Cell> inputs,
            List<Cell> outputs) {
        // Energy defaults to 8,000 when none is given.
        this(id, inputs, outputs, 8_000.0);
    }

    /** True when the grid can render this recipe; oversized ones are skipped. */
    public boolean fits() {
        // Each side must have 1 to 9 cells, and no cell may be empty. The category grid and the
        // transfer handler's getFirst() rely on this.
        return !inputs.isEmpty() && inputs.size() <= 9
                && !outputs.isEmpty() && outputs.size() <= 9
                && inputs.stream().noneMatch(cell -> cell.alternatives().isEmpty())
                && outputs.stream().noneMatch(cell -> cell.alternatives().isEmpty());
    }

    public record Cell(List<?> alternatives) {
        /**
         * Copied so the cell cannot change later. A null alternative throws here.
         */
        public Cell {
            alternatives = List.copyOf(alternatives);
        }
    }
}
