/*
 * Checks how the brewing machine counts ticks, using a single water plus nether wart brewing mix.
 * It reads setting 2 as a rate and shows what happens to it in three cases. A world tick raises it
 * by one. Direct serverTick calls made outside the world tick do no work, but each one raises the
 * next rate. A direct call to the block's ticker within the same server tick adds nothing.
 */
package com.zendetor.processing;

import com.zendetor.AEBrewingBlockEntity;
import com.zendetor.ModBlockEntities;
import com.zendetor.TestWorld;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.EntityBlock;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MachineTimeTest {
    @Test
    void ticksFromOutsideTheScheduleRunNothingAndRaiseTheNextTicksRateWhileTheTickerRunsOncePerServerTick() {
        TestWorld.host().server().setPotionBrewing(new PotionBrewing.Builder().addContainer(Items.POTION)
                .addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD).build());
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1_000_000);
        // Slots 0 to 2 hold water potions and slot 3 the wart, which completes the only mix the
        // builder registers.
        for (int slot = 0; slot < 3; slot++) machine.setItem(slot, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        machine.setItem(3, new ItemStack(Items.NETHER_WART));
        TestWorld.tick(1);
        assertEquals(1, machine.getSettings().get(2));
        // Nine direct calls leave the value at 1. The next world tick then makes it 11: the 1
        // already there, plus 9 for the extra calls, plus 1 for the tick itself.
        for (int i = 0; i < 9; i++) machine.serverTick();
        assertEquals(1, machine.getSettings().get(2));
        TestWorld.tick(1);
        assertEquals(11, machine.getSettings().get(2));
        // Calls the machine's registered ticker directly. The value stays at 11, and the following
        // world tick adds only 1 to reach 12.
        var state = machine.getBlockState();
        ((EntityBlock) state.getBlock()).getTicker(TestWorld.level(), state, ModBlockEntities.AE_BREWING.get())
                .tick(TestWorld.level(), machine.getBlockPos(), state, machine);
        assertEquals(11, machine.getSettings().get(2));
        TestWorld.tick(1);
        assertEquals(12, machine.getSettings().get(2));
    }
}
