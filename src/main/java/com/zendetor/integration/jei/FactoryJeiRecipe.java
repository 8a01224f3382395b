/*
 * Builds the one structure entry for JEI from the factory structure definition. Cells marked
 * generated are skipped. Each other cell adds its offset and placement state to the cell list and
 * adds one to its block's count. The counts are then resolved to registered blocks and sorted by
 * id.
 */
package com.zendetor.integration.jei;

import com.zendetor.factory.FactoryStructure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/// Material counts and placed cells of the factory structure, skipping generated cells.
public record FactoryJeiRecipe(List<FactoryJeiRecipe.Material> materials, List<FactoryJeiRecipe.Cell> cells) {
    /**
     * Copies both lists, so the record cannot change after it is built.
     */
    public FactoryJeiRecipe {
        materials = List.copyOf(materials);
        cells = List.copyOf(cells);
    }

    public static FactoryJeiRecipe create() {
        // Counts per block id. The TreeMap keeps ids in their natural order.
        Map<ResourceLocation, Integer> counts = new TreeMap<>();
        List<Cell> cells = new ArrayList<>();
        for (var cell : FactoryStructure.definition().cells()) {
            if (cell.generated()) {
                continue;
            }
            // Every cell uses the placement state for argument 0, so the preview shows one fixed
            // variant of the structure.
            var state = cell.placementState(0);
            // Adds one per cell. For example, five cells of the same block give that id a count of
            // 5.
            counts.merge(cell.block(), 1, Integer::sum);
            cells.add(new Cell(cell.offset(), state));
        }

        var materials = counts.entrySet().stream()
                .map(entry -> {
                    // Throws if a block id is not registered, so a definition naming an unknown
                    // block fails when the recipe is created.
                    var block = BuiltInRegistries.BLOCK.getOptional(entry.getKey()).orElseThrow();
                    return new Material(entry.getKey(), block, entry.getValue());
                })
                .sorted(Comparator.comparing(Material::id))
                .toList();
        return new FactoryJeiRecipe(materials, cells);
    }

    /// One block type and its required count.
    public record Material(ResourceLocation id, Block block, int count) {}

    /// One placed cell of the structure.
    public record Cell(BlockPos offset, BlockState state) {}
}
