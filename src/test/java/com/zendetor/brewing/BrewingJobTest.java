package com.zendetor.brewing;

import com.zendetor.AEBrewingBlockEntity;
import com.zendetor.TestWorld;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrewingJobTest {
    @Test
    void waterBottlesAndNetherWartBrewAwkwardPotions() {
        var server = TestWorld.host().server();
        server.setPotionBrewing(new PotionBrewing.Builder().addContainer(Items.POTION)
                .addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD).build());
        var owner = TestWorld.player();
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", TestWorld.freeSpot(), owner);
        TestWorld.power(machine, 1_000_000);
        for (int slot = 0; slot < 3; slot++) machine.setItem(slot, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        machine.setItem(3, new ItemStack(Items.NETHER_WART));
        TestWorld.tick(400);
        int awkward = 0;
        for (int slot = 0; slot < machine.getContainerSize(); slot++) {
            var stack = machine.getItem(slot);
            if (stack.is(Items.POTION) && stack.get(DataComponents.POTION_CONTENTS).is(Potions.AWKWARD)) awkward += stack.getCount();
        }
        assertEquals(3, awkward);
    }
}
