/*
 * Checks a fluid laser base lane that pumps lava into a neighbouring dissolution chamber. The lane
 * is loaded with wither skeleton skulls, soul sand, a purple lens and a laser drill. With three
 * skulls, 170 ticks leave 15 lava in the neighbour and cost 4000 energy; with two skulls nothing
 * is pumped and no energy is used. A recipe added once before all tests maps the purple lens to
 * lava. equipLaneZero puts the items in the owner's hotbar, opens the machine, loads them and
 * presses the menu buttons.
 */
package com.zendetor.laser;

import com.buuz135.industrial.recipe.LaserDrillFluidRecipe;
import com.zendetor.DissolutionChamberBlockEntity;
import com.zendetor.FluidLaserBaseBlockEntity;
import com.zendetor.InfusionOutputSide;
import com.zendetor.TestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.DataComponentFluidIngredient;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FluidLaserJobTest {
    @BeforeAll
    static void lavaRecipe() {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.parse("industrialforegoing:laser_drill_fluid/lava"),
                new LaserDrillFluidRecipe(new SizedFluidIngredient(DataComponentFluidIngredient.of(false, new FluidStack(Fluids.LAVA, 1)), 1),
                        Ingredient.of(TestWorld.item("industrialforegoing:purple_laser_lens")))));
    }

    /** The owner fills lane 0 from the hotbar by shift-clicks and sends output to the top. */
    private static void equipLaneZero(ServerPlayer owner, BlockPos pos, int skulls) {
        var inventory = owner.getInventory();
        // Hotbar slots 0 to 3 hold what the quick-moves below carry into the machine; the skull
        // count is the only value the tests vary.
        inventory.setItem(0, new ItemStack(TestWorld.item("minecraft:wither_skeleton_skull"), skulls));
        inventory.setItem(1, new ItemStack(TestWorld.item("minecraft:soul_sand"), 4));
        inventory.setItem(2, new ItemStack(TestWorld.item("industrialforegoing:purple_laser_lens")));
        inventory.setItem(3, new ItemStack(TestWorld.item("industrialforegoing:laser_drill")));
        TestWorld.use(owner, pos);
        var menu = owner.containerMenu;
        for (int slot = 52; slot < 56; slot++) menu.clicked(slot, 0, ClickType.QUICK_MOVE, owner);
        // The buttons are pressed in this order, with the output side set to TOP between them,
        // matching the neighbour placed above the laser in the first test.
        menu.clickMenuButton(owner, 0);
        menu.clickMenuButton(owner, 101);
        menu.clickMenuButton(owner, InfusionOutputSide.TOP.buttonId());
        menu.clickMenuButton(owner, 100);
    }

    @Test
    void aLaneWithCatalystsAndLensPumpsItsFluidIntoANeighbour() {
        var owner = TestWorld.player();
        var pos = TestWorld.freeSpot();
        FluidLaserBaseBlockEntity laser = TestWorld.place("ae_fluid_laser_base", pos, owner);
        // The neighbour sits directly above the laser, on the side the lane's output is set to.
        DissolutionChamberBlockEntity neighbour = TestWorld.place("ae_dissolution_chamber_front", pos.above(), owner);
        var grid = TestWorld.power(laser, 1_000_000);
        equipLaneZero(owner, pos, 3);
        TestWorld.tick(170);

        // All 15 lava has left the lane, so its own tank must be empty rather than holding a
        // remainder.
        assertTrue(FluidStack.matches(new FluidStack(Fluids.LAVA, 15), neighbour.tankContents(0)));
        assertTrue(laser.tankContents(0).isEmpty());
        // Energy is summed over the grid and both machines' buffers, so power moved into a buffer
        // is not counted as spent; exactly 4000 must be gone.
        assertEquals(1_000_000 - 4000, grid.getEnergyService().getStoredPower() + laser.getAECurrentPower()
                + neighbour.getAECurrentPower(), 1e-6);
    }

    @Test
    void aLaneMissingACatalystPumpsNothing() {
        var owner = TestWorld.player();
        var pos = TestWorld.freeSpot();
        FluidLaserBaseBlockEntity laser = TestWorld.place("ae_fluid_laser_base", pos, owner);
        var grid = TestWorld.power(laser, 1_000_000);
        equipLaneZero(owner, pos, 2);
        TestWorld.tick(170);

        // With one skull short, the drill stays in its slot, the tank stays empty, and the grid
        // plus buffer still hold the full million.
        assertTrue(laser.getItem(FluidLaserSlots.DRILL).is(TestWorld.item("industrialforegoing:laser_drill")));
        assertTrue(laser.tankContents(0).isEmpty());
        assertEquals(1_000_000, grid.getEnergyService().getStoredPower() + laser.getAECurrentPower(), 1e-6);
    }
}
