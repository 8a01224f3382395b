/*
 * Adds a single explosion entry that consumes ae2lt overload TNT plus a configured condition item
 * and yields a mysterious cell, and forwards the config weight and cell setup that WorldRecipes
 * calls for this id. Nothing is added when the easter egg is disabled, when the configured item id
 * cannot be parsed, or when any of the three items is not registered. WorldRecipes only calls into
 * this class after checking that the ae2lt mod is loaded.
 */
package com.zendetor.world;

import com.moakiee.ae2lt.config.AE2LTCommonConfig;
import com.moakiee.ae2lt.item.FixedInfiniteCellItem;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Applies the AE2LT Research Note semantics after the cell and TNT are consumed. */
final class WorldResearchExplosion {
    static final String ID = "ae2mm:overload_tnt_mysterious_cell";

    private WorldResearchExplosion() {}

    static void collect(List<WorldRecipes.Entry> entries) {
        if (!AE2LTCommonConfig.easterEggEnabled()) {
            return;
        }
        // tryParse returns null for a malformed id instead of throwing.
        ResourceLocation conditionId = ResourceLocation.tryParse(AE2LTCommonConfig.easterEggItem());
        if (conditionId == null) {
            return;
        }
        ItemStack condition = WorldRecipes.item(conditionId.toString());
        ItemStack overloadTnt = WorldRecipes.item("ae2lt:overload_tnt");
        ItemStack mysteriousCell = WorldRecipes.item("ae2lt:mysterious_cell");
        if (condition.isEmpty() || overloadTnt.isEmpty() || mysteriousCell.isEmpty()) {
            return;
        }
        entries.add(new WorldRecipes.Entry(ID, WorldRecipes.Kind.EXPLOSION,
                java.util.List.of(WorldRecipes.Need.of(Ingredient.of(overloadTnt)),
                        WorldRecipes.Need.of(Ingredient.of(condition))),
                java.util.List.of(mysteriousCell), null, 0));
    }

    static void initialize(ItemStack cell) {
        // Called by Entry.assemble on the freshly copied output cell.
        FixedInfiniteCellItem.initializeOuterCell(cell);
    }

    static int researchWeight() {
        return AE2LTCommonConfig.easterEggWeight();
    }
}
