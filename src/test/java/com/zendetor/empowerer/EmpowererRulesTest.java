/*
 * Checks the empowerer's automation rules with a recipe for an emerald block. Items pushed through
 * the block's upward item handler are accepted in any slot as long as the recipe uses them. Two
 * speed cards shorten the run, so the output appears early.
 */
package com.zendetor.empowerer;

import appeng.core.definitions.AEItems;

import com.zendetor.EmpowererBlockEntity;
import com.zendetor.TestWorld;

import de.ellpeck.actuallyadditions.mod.crafting.EmpowererRecipe;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmpowererRulesTest {
    @Test
    void standsFedInAnyOrderThroughAutomationAndSpeedCardsShortenTheWork() {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("actuallyadditions", "empowering/emerald_block"),
                new EmpowererRecipe(new ItemStack(Items.EMERALD_BLOCK), Ingredient.of(Items.EMERALD),
                        Ingredient.of(Items.SLIME_BALL), Ingredient.of(Items.SUGAR), Ingredient.of(Items.SUGAR),
                        Ingredient.of(Items.INK_SAC), 5_000, 300)));
        EmpowererBlockEntity machine = TestWorld.place("ae_empowerer", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1e7);
        machine.setItem(EmpowererBlockEntity.UPGRADE, new ItemStack(AEItems.SPEED_CARD.asItem()));
        machine.setItem(EmpowererBlockEntity.UPGRADE + 1, new ItemStack(AEItems.SPEED_CARD.asItem()));
        var handler = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, machine.getBlockPos(), Direction.UP);
        // Cobblestone is in no recipe, so the whole stack of one comes back as remainder.
        assertEquals(1, handler.insertItem(0, new ItemStack(Items.COBBLESTONE), false).getCount());
        // The ink sac is a stand item yet lands in slot 0, and the emerald centre goes to slot 2,
        // so the handler does not fix which slot holds the centre.
        assertTrue(handler.insertItem(0, new ItemStack(Items.INK_SAC), false).isEmpty());
        assertTrue(handler.insertItem(1, new ItemStack(Items.SUGAR, 2), false).isEmpty());
        assertTrue(handler.insertItem(2, new ItemStack(Items.EMERALD), false).isEmpty());
        assertTrue(handler.insertItem(3, new ItemStack(Items.SLIME_BALL), false).isEmpty());
        // The wait is two cards × 10 ticks shorter than BASE_TICKS, plus one tick, and the output
        // must already be there.
        TestWorld.tick(EmpowererRecipes.BASE_TICKS - 2 * 10 + 1);
        assertTrue(machine.getItem(EmpowererBlockEntity.OUTPUT).is(Items.EMERALD_BLOCK));
        // The test expects nothing to come out when the output slot is pulled through this upward
        // handler.
        assertTrue(handler.extractItem(EmpowererBlockEntity.OUTPUT, 64, false).isEmpty());
    }
}
