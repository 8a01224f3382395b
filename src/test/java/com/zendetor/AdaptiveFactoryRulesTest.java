/*
 * Checks the factory's limits and failure paths: the fake-recipe quota cap, block breaking
 * mid-batch, removing a Tesla coil mid-job, clearing a tank while offline, and choosing a recipe
 * by shift-clicking its product into the output slot. These tests reuse the factory and automation
 * helpers from AdaptiveFactoryJobTest. They read results from the machine's grid storage or its
 * slots.
 */
package com.zendetor;

import appeng.api.stacks.AEItemKey;

import com.zendetor.adaptive.FakeQuotaData;
import com.zendetor.adaptive.FakeTier;
import com.zendetor.adaptive.TeslaCoilNative;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdaptiveFactoryRulesTest {
    private static long inNetwork(AdaptiveCompactFactoryBlockEntity machine, Item item) {
        // Needs a formed grid, which the factory helper provides through its powered, connected
        // machine.
        return machine.getMainNode().getGrid().getStorageService().getInventory().getAvailableStacks().get(AEItemKey.of(item));
    }

    @Test
    void theLastCopyOfQuotaCapsTheBatchAndThenTheTierStopsWithFakeLimit() {
        var recipe = ResourceLocation.parse("ae2mm:fake/coal_from_7");
        var quota = FakeQuotaData.get(TestWorld.host().server());
        // Reserves all but one of the perfect tier's copies for this recipe, so only one batch can
        // still run.
        assertTrue(quota.reserve(FakeTier.PERFECT, recipe, quota.remaining(FakeTier.PERFECT, recipe) - 1));
        var machine = AdaptiveFactoryJobTest.factory(TestWorld.player());
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_PERFECT_FAKE.get()));
        var inputs = AdaptiveFactoryJobTest.automation(machine, Direction.UP);
        inputs.insertItem(0, new ItemStack(Items.FLINT, 24), false);
        inputs.insertItem(1, new ItemStack(Items.BLACK_DYE, 24), false);
        TestWorld.tick(170);
        // One batch runs in 170 ticks: 8 coal arrive and 8 of the 24 flint are used, leaving 16.
        // The machine then reports FAKE_LIMIT instead of starting another batch.
        assertEquals(8, inNetwork(machine, Items.COAL));
        assertEquals(16, machine.getItem(0).getCount());
        assertEquals(AdaptiveCompactFactoryBlockEntity.FAKE_LIMIT, machine.status());
    }

    @Test
    void breakingTheFactoryMidBatchDropsTheReservedInputsAndGivesTheQuotaBack() {
        var recipe = ResourceLocation.parse("ae2mm:fake/gravel_from_3");
        var quota = FakeQuotaData.get(TestWorld.host().server());
        int before = quota.remaining(FakeTier.FLAWED, recipe);
        var machine = AdaptiveFactoryJobTest.factory(TestWorld.player());
        var pos = machine.getBlockPos();
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_FLAWED_FAKE.get()));
        var inputs = AdaptiveFactoryJobTest.automation(machine, Direction.UP);
        inputs.insertItem(0, new ItemStack(Items.COBBLESTONE, 64), false);
        inputs.insertItem(1, new ItemStack(Items.GRAY_DYE, 8), false);
        TestWorld.tick(20);
        // Within 20 ticks, the batch has pulled all 64 cobblestone out of slot 0 and reserved one
        // quota copy.
        assertTrue(machine.getItem(0).isEmpty());
        assertEquals(before - 1, quota.remaining(FakeTier.FLAWED, recipe));
        // Breaking the block with drops enabled returns the reserved copy. It also drops the held
        // inputs as item entities.
        TestWorld.level().destroyBlock(pos, true);
        assertEquals(before, quota.remaining(FakeTier.FLAWED, recipe));
        var drops = TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1));
        // Counts are summed over entities because one kind of item may drop as several entities.
        assertEquals(64, drops.stream().filter(drop -> drop.getItem().is(Items.COBBLESTONE)).mapToInt(drop -> drop.getItem().getCount()).sum());
        assertEquals(8, drops.stream().filter(drop -> drop.getItem().is(Items.GRAY_DYE)).mapToInt(drop -> drop.getItem().getCount()).sum());
    }

    @Test
    void takingTheTeslaCoilOutMidJobGivesTheDustBackWithoutItsLightning() {
        var owner = TestWorld.player();
        var machine = AdaptiveFactoryJobTest.factory(owner);
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(TestWorld.item("ae2lt:tesla_coil")));
        var dust = TestWorld.item("ae2lt:overload_crystal_dust");
        machine.setItem(0, new ItemStack(dust, 4));
        TestWorld.tick(2);
        // After two ticks, the 4 dust have left slot 0 and the job has started.
        assertTrue(machine.getItem(0).isEmpty());
        TestWorld.use(owner, machine.getBlockPos());
        // Menu slot 0 holds the core here: picking it up puts the Tesla coil on the cursor.
        owner.containerMenu.clicked(0, 0, ClickType.PICKUP, owner);
        assertTrue(owner.containerMenu.getCarried().is(TestWorld.item("ae2lt:tesla_coil")));
        assertEquals(4, inNetwork(machine, dust));
        var storage = machine.getMainNode().getGrid().getStorageService().getInventory();
        // The removal returns all 4 dust to the network and adds nothing under the coil's
        // non-lightning output key.
        assertEquals(0, storage.getAvailableStacks().get(TeslaCoilNative.outputKey(false)));
    }

    @Test
    void clearingTheTankOfAnOfflineFactoryKeepsTheFluid() {
        var owner = TestWorld.player();
        // Placed directly rather than through the factory helper, so there is no neighbour and no
        // power: the machine stays offline.
        AdaptiveCompactFactoryBlockEntity machine = TestWorld.place("ae_adaptive_compact_factory", TestWorld.freeSpot(), owner);
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_FLAWED_FAKE.get()));
        var tanks = TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, machine.getBlockPos(), Direction.UP);
        tanks.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
        TestWorld.use(owner, machine.getBlockPos());
        assertTrue(owner.containerMenu.clickMenuButton(owner, 130));
        // After button 130 is pressed, tank 0 still holds all 1000 of the water filled in.
        assertEquals(1000, machine.tankContents(0).getAmount());
    }

    @Test
    void clayShiftClickedIntoTheOutputSelectsTheRecipeMakingThatManyClay() {
        var owner = TestWorld.player();
        var machine = AdaptiveFactoryJobTest.factory(owner);
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_PERFECT_FAKE.get()));
        var inputs = AdaptiveFactoryJobTest.automation(machine, Direction.UP);
        inputs.insertItem(0, new ItemStack(Items.DIRT, 64), false);
        inputs.insertItem(1, new ItemStack(Items.SLIME_BALL), false);
        inputs.insertItem(2, new ItemStack(Items.SUGAR, 2), false);
        TestWorld.use(owner, machine.getBlockPos());
        var menu = (AdaptiveCompactFactoryMenu) owner.containerMenu;
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CLAY, 8));
        // Quick-moves the 8 clay held in the selected hotbar slot into the OUTPUT slot, which then
        // shows 8.
        menu.quickMoveStack(owner, menu.hotbarStart + owner.getInventory().selected);
        assertEquals(8, machine.getItem(AdaptiveCompactFactoryBlockEntity.OUTPUT).getCount());
        TestWorld.tick(85);
        assertEquals(16, inNetwork(machine, Items.CLAY));
        // One batch puts 16 clay into the network, uses 16 of the 64 dirt and leaves the single
        // slime ball in slot 1.
        assertEquals(48, machine.getItem(0).getCount());
        assertEquals(1, machine.getItem(1).getCount());
    }
}
