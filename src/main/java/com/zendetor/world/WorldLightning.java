/*
 * Turns ae2lt lightning recipes into WorldRecipes entries of kind LIGHTNING. Transform recipes
 * become one consumed need per counted input and keep their own priority. Strike recipes become a
 * need for the center input plus one need per structure block. Each strike need is also given a
 * cell in a 3x3 grid when the whole structure can lie flat around the center. Any other recipe
 * type adds nothing.
 */
package com.zendetor.world;

import com.moakiee.ae2lt.lightning.CountedIngredient;
import com.moakiee.ae2lt.lightning.LightningTransformRecipe;
import com.moakiee.ae2lt.lightning.strike.LightningStrikeRecipe;
import com.moakiee.ae2lt.lightning.strike.StructureRequirement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;

final class WorldLightning {
    static void collect(List<WorldRecipes.Entry> entries, String id, Recipe<?> recipe,
            Level level) {
        List<WorldRecipes.Need> needs = new ArrayList<>();
        int priority = 0;
        // Only transform recipes set a priority; strike entries keep 0.
        if (recipe instanceof LightningTransformRecipe transform) {
            priority = transform.priority();
            for (CountedIngredient input : transform.inputs())
                needs.add(new WorldRecipes.Need(
                        input.ingredient(), input.count(), true, ItemStack.EMPTY));
        } else if (recipe instanceof LightningStrikeRecipe strike) {
            // The structure fits the 3x3 grid only if every block sits on one layer
            // around the center and no two share a cell.
            boolean[] occupied = new boolean[9];
            // The center cell is claimed first, so a requirement at offset (0,0,0) clashes with it
            // and makes the layout non-planar.
            occupied[4] = true;
            boolean planar = true;
            for (StructureRequirement requirement : strike.requirements()) {
                BlockPos offset = requirement.offset();
                if (offset.getY() != 0 || Math.abs(offset.getX()) > 1
                        || Math.abs(offset.getZ()) > 1) {
                    planar = false;
                    break;
                }
                // Row-major index over z then x: offset x=1, z=-1 gives 0*3+2 = 2, and x=-1, z=1
                // gives 2*3+0 = 6.
                int cell = (offset.getZ() + 1) * 3 + offset.getX() + 1;
                if (occupied[cell]) {
                    planar = false;
                    break;
                }
                occupied[cell] = true;
            }
            // The center input is one consumed item placed at cell 4, or -1 when the layout
            // failed.
            needs.add(new WorldRecipes.Need(
                    Ingredient.of(strike.centerInput()), 1, true, ItemStack.EMPTY,
                    planar ? 4 : -1));
            for (StructureRequirement requirement : strike.requirements()) {
                BlockPos offset = requirement.offset();
                // A single failing requirement sends every need, the center included, to -1 rather
                // than placing only some of them.
                int cell = planar ? (offset.getZ() + 1) * 3 + offset.getX() + 1 : -1;
                needs.add(new WorldRecipes.Need(
                        Ingredient.of(requirement.block()), 1, requirement.consume(),
                        ItemStack.EMPTY, cell));
            }
        } else {
            return;
        }
        // The output is read through the level's registry access, so collect needs a loaded level.
        entries.add(new WorldRecipes.Entry(
                id, WorldRecipes.Kind.LIGHTNING, needs,
                List.of(recipe.getResultItem(level.registryAccess())), null, priority));
    }
}
