/*
 * Builds the data for the structure-preview recipe. create() walks every cell of the reactor
 * structure definition, totals the items each block needs and keeps each cell's offset and block
 * state for the 3D preview. The compact constructor copies both lists into unmodifiable ones, so a
 * built recipe cannot change afterwards.
 */
package com.zendetor.integration.jei;

import com.zendetor.reactor.ReactorStructure;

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

public record ReactorJeiRecipe(List<ReactorJeiRecipe.Material> materials, List<ReactorJeiRecipe.Cell> cells) {
    public ReactorJeiRecipe {
        materials = List.copyOf(materials);
        cells = List.copyOf(cells);
    }

    public static ReactorJeiRecipe create() {
        Map<ResourceLocation, Integer> counts = new TreeMap<>();
        List<Cell> cells = new ArrayList<>();
        // Each cell's block id must be registered, or the build fails with an
        // IllegalStateException naming the id. The state is taken with argument 0, and counts are
        // summed per id: two cells of one block needing one item each give a count of 2.
        for (ReactorStructure.Cell cell : ReactorStructure.definition().cells()) {
            Block block = BuiltInRegistries.BLOCK.getOptional(cell.block())
                    .orElseThrow(() -> new IllegalStateException("Missing factory preview block: " + cell.block()));
            BlockState state = ReactorStructure.definition().state(cell, 0);
            counts.merge(cell.block(), ReactorStructure.itemCount(state), Integer::sum);
            cells.add(new Cell(cell.offset(), state));
        }

        // Materials come out ordered by ResourceLocation's natural ordering, one entry per
        // distinct block id.
        List<Material> materials = counts.entrySet().stream()
                .map(entry -> {
                    Block block = BuiltInRegistries.BLOCK.getOptional(entry.getKey()).orElseThrow();
                    return new Material(entry.getKey(), block, entry.getValue());
                })
                .sorted(Comparator.comparing(Material::id))
                .toList();
        return new ReactorJeiRecipe(materials, cells);
    }

    public record Material(ResourceLocation id, Block block, int count) {
    }

    public record Cell(BlockPos offset, BlockState state) {
    }
}
