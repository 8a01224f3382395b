/*
 * Runs the brewing machine on the test server and checks three things: that it brews, that it
 * spends nothing when it can't brew, and where it sends finished bottles. The first two tests
 * install a one-mix brewing table (water plus nether wart gives awkward) and place and power a
 * machine. They then fill bottle slots 0–2 and ingredient slot 3, tick the server, and inspect
 * slots and stored power. The third test sets the output side through the machine's menu buttons
 * and feeds empty bottles through the item-handler capability, then checks which neighbouring
 * machine receives the filled bottles.
 */
package com.zendetor.brewing;

import com.zendetor.AEBrewingBlock;
import com.zendetor.AEBrewingBlockEntity;
import com.zendetor.AEBrewingMenu;
import com.zendetor.InfusionOutputSide;
import com.zendetor.TestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BrewingJobTest {
    @Test
    void waterBottlesAndNetherWartBrewAwkwardPotions() {
        var server = TestWorld.host().server();
        // The server's brewing table is replaced, so the only mix the machine can find is water
        // plus nether wart giving awkward; any other bottle has no recipe.
        server.setPotionBrewing(new PotionBrewing.Builder().addContainer(Items.POTION)
                .addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD).build());
        var owner = TestWorld.player();
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", TestWorld.freeSpot(), owner);
        TestWorld.power(machine, 1_000_000);
        for (int slot = 0; slot < 3; slot++) machine.setItem(slot, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        machine.setItem(3, new ItemStack(Items.NETHER_WART));
        // 400 ticks is the time allowed for one brew; the loop below scans every slot, inputs and
        // outputs alike, so the count holds wherever the machine leaves the bottles.
        TestWorld.tick(400);
        int awkward = 0;
        for (int slot = 0; slot < machine.getContainerSize(); slot++) {
            var stack = machine.getItem(slot);
            // Stack sizes are summed rather than stacks counted, so three awkward bottles total 3
            // whether they sit in one stack or in three slots.
            if (stack.is(Items.POTION) && stack.get(DataComponents.POTION_CONTENTS).is(Potions.AWKWARD)) awkward += stack.getCount();
        }
        assertEquals(3, awkward);
    }

    @Test
    void ingredientWithNoMixForTheBottlesBrewsNothingAndCostsNothing() {
        TestWorld.host().server().setPotionBrewing(new PotionBrewing.Builder().addContainer(Items.POTION)
                .addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD).build());
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(machine, 1_000_000);
        // Thick potions have no mix with nether wart in the table set above, so the machine finds
        // nothing to brew.
        for (int slot = 0; slot < 3; slot++) machine.setItem(slot, PotionContents.createItemStack(Items.POTION, Potions.THICK));
        machine.setItem(3, new ItemStack(Items.NETHER_WART));
        TestWorld.tick(400);
        for (int slot = 0; slot < 3; slot++) assertTrue(machine.getItem(slot).get(DataComponents.POTION_CONTENTS).is(Potions.THICK));
        assertTrue(machine.getItem(3).is(Items.NETHER_WART));
        // Every slot from OUTPUT_START up to but not including UPGRADE_START is an output, and
        // none of them may have received anything.
        for (int slot = AEBrewingBlockEntity.OUTPUT_START; slot < AEBrewingBlockEntity.UPGRADE_START; slot++) assertTrue(machine.getItem(slot).isEmpty());
        // Current power must still equal the maximum within 1e-6 after 400 ticks, so a failed
        // recipe lookup must draw no energy at all.
        assertEquals(machine.getAEMaxPower(), machine.getAECurrentPower(), 1e-6);
    }

    @Test
    void filledBottlesLeaveThroughTheLeftFaceOfAMachineTurnedEast() {
        var player = TestWorld.player();
        BlockPos pos = TestWorld.freeSpot();
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", pos, player);
        // The block is re-set facing east; the test expects the left face then to be north, which
        // is why bottles must land in the machine at NORTH and the one at SOUTH must stay empty.
        TestWorld.level().setBlockAndUpdate(pos, machine.getBlockState().setValue(AEBrewingBlock.FACING, Direction.EAST));
        AEBrewingBlockEntity left = TestWorld.place("ae_brewing", pos.relative(Direction.NORTH), player);
        AEBrewingBlockEntity right = TestWorld.place("ae_brewing", pos.relative(Direction.SOUTH), player);
        TestWorld.power(machine, 2_000_000);
        player.setPos(Vec3.atCenterOf(pos.above()));
        // Right-clicking the top face puts the machine's menu in player.containerMenu; the output
        // side can only be chosen through that menu's buttons.
        TestWorld.level().getBlockState(pos).useWithoutItem(TestWorld.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        var menu = (AEBrewingMenu) player.containerMenu;
        // Clicks button 0, then the config page, then the left output side, in that order, and
        // clickMenuButton must accept each one.
        for (int button : new int[] {0, AEBrewingMenu.CONFIG_PAGE, InfusionOutputSide.LEFT.buttonId()}) assertTrue(menu.clickMenuButton(player, button));
        // Goes through the item-handler capability on the top face, as automation would, instead
        // of setItem, so the machine's external insert path accepts the empty bottles.
        var automation = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        for (int slot = 0; slot < 3; slot++) automation.insertItem(slot, new ItemStack(Items.GLASS_BOTTLE), false);
        // After eight ticks the glass bottles must have been filled as water bottles and pushed
        // into slots 0–2 of the left neighbour, leaving the machine's own output slots empty.
        TestWorld.tick(8);
        for (int slot = 0; slot < 3; slot++) {
            assertTrue(left.getItem(slot).get(DataComponents.POTION_CONTENTS).is(Potions.WATER));
            assertTrue(right.getItem(slot).isEmpty());
            assertTrue(machine.getItem(AEBrewingBlockEntity.OUTPUT_START + slot).isEmpty());
        }
    }
}
