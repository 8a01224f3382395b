/*
 * Drives the time crystal grower through a full growth cycle and a blocked follow-up. A budding
 * time crystal block and its item are registered once for the class. The tests insert that item
 * through the block's item handler and tick the world. They then check the grown item's stage, the
 * RUNNING block state and the energy charged per stage.
 */
package com.zendetor.grower;

import com.direwolf20.justdirethings.common.blocks.resources.TimeCrystalBuddingBlock;
import com.zendetor.TestWorld;
import com.zendetor.TimeCrystalGrowerBlock;
import com.zendetor.TimeCrystalGrowerBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimeCrystalGrowerJobTest {
    /**
     * One id shared by the budding block and its block item.
     */
    private static final ResourceLocation BUDDING = ResourceLocation.parse("justdirethings:time_crystal_budding_block");

    /**
     * Registers the block and item only if the item id is absent, so running the class again in
     * the same registry does not register twice.
     */
    @BeforeAll
    static void buddingTimeCrystal() {
        if (BuiltInRegistries.ITEM.containsKey(BUDDING)) return;
        var block = Registry.register(BuiltInRegistries.BLOCK, BUDDING, new TimeCrystalBuddingBlock(BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, BUDDING, new BlockItem(block, new Item.Properties()));
    }

    @Test
    void aBuddingTimeCrystalGrowsToItsLastStagePayingPerStage() {
        TimeCrystalGrowerBlockEntity grower = TestWorld.place("ae_time_crystal_grower", TestWorld.freeSpot(), TestWorld.player());
        var grid = TestWorld.power(grower, 1_000_000);
        var level = TestWorld.level();
        var pos = grower.getBlockPos();
        // Insertion goes through the handler on the top face, slot 0, the path automation would
        // use.
        level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP)
                .insertItem(0, new ItemStack(BuiltInRegistries.ITEM.get(BUDDING)), false);
        TestWorld.tick(10);
        // Within 10 ticks the grower must have started and set RUNNING on its block state.
        assertTrue(level.getBlockState(pos).getValue(TimeCrystalGrowerBlock.RUNNING));
        // Three stages of 160 ticks each; the grown item must then be at STAGE 3 in slot 1, and
        // RUNNING must be false again.
        TestWorld.tick(3 * 160);

        var grown = grower.getItem(1);
        assertEquals(1, grown.getCount());
        assertEquals(3, grown.get(DataComponents.BLOCK_STATE).get(TimeCrystalBuddingBlock.STAGE));
        assertFalse(level.getBlockState(pos).getValue(TimeCrystalGrowerBlock.RUNNING));
        // Each of the three stages costs 64_000, so 1_000_000 - 192_000 = 808_000 must remain
        // across grid storage and the grower's buffer.
        assertEquals(1_000_000 - 3 * 64_000, grid.getEnergyService().getStoredPower() + grower.getAECurrentPower(), 1e-6);
    }

    @Test
    void materialThatWouldNotStackOnTheOutputWaitsUnpaid() {
        TimeCrystalGrowerBlockEntity grower = TestWorld.place("ae_time_crystal_grower", TestWorld.freeSpot(), TestWorld.player());
        var grid = TestWorld.power(grower, 1_000_000);
        var level = TestWorld.level();
        var pos = grower.getBlockPos();
        var automation = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        automation.insertItem(0, new ItemStack(BuiltInRegistries.ITEM.get(BUDDING)), false);
        // Enough ticks for the first item to finish all three stages, plus 5.
        TestWorld.tick(3 * 160 + 5);
        var named = new ItemStack(BuiltInRegistries.ITEM.get(BUDDING));
        // A custom name makes this stack differ from the unnamed grown item in slot 1, so the two
        // could not stack in the output.
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Named"));
        automation.insertItem(0, named, false);
        TestWorld.tick(20);

        // The named item stays unchanged in slot 0 and the output keeps its single item.
        assertTrue(ItemStack.matches(named, grower.getItem(0)));
        assertEquals(1, grower.getItem(1).getCount());
        assertFalse(level.getBlockState(pos).getValue(TimeCrystalGrowerBlock.RUNNING));
        // The energy left is the same as after one full cycle, so the waiting item costs nothing.
        assertEquals(1_000_000 - 3 * 64_000, grid.getEnergyService().getStoredPower() + grower.getAECurrentPower(), 1e-6);
    }
}
