/*
 * Pairs a multiblock structure with the material stacks needed to build it. create totals the
 * required count per block across all cells and turns each total into one stack.
 */
package com.zendetor.integration.jei;

import com.zendetor.structure.MysticProjectionStructure;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

record MysticProjectionJeiRecipe(
        MysticProjectionStructure structure,
        List<ItemStack> materials
) {
    static MysticProjectionJeiRecipe create() {
        return create(MysticProjectionStructure.definition());
    }

    static MysticProjectionJeiRecipe create(MysticProjectionStructure structure) {
        // A TreeMap keeps the materials sorted by block id, so slot order is stable between runs.
        // merge adds up counts per block; cells of one block with counts 3 and 5 give a single
        // stack of 8.
        Map<ResourceLocation, Integer> counts = new TreeMap<>();
        for (var cell : structure.cells()) {
            counts.merge(BuiltInRegistries.BLOCK.getKey(cell.state().getBlock()), cell.materialCount(), Integer::sum);
        }
        List<ItemStack> materials = counts.entrySet().stream()
                .map(entry -> new ItemStack(BuiltInRegistries.BLOCK.get(entry.getKey()), entry.getValue()))
                .toList();
        return new MysticProjectionJeiRecipe(structure, materials);
    }
}
