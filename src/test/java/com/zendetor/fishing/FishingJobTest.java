/*
 * Runs the AE fishing machine through its menu. open puts the player at the block and opens it,
 * optionally quick-moves a fishing rod from the hotbar into it, and presses menu buttons. The
 * tests then tick a whole number of fishing batches and check where the catch ends up. One test
 * exports a fish-mode catch to the machine on the right, one keeps treasure mode from catching
 * unstackable items, and one shows that without a rod nothing is caught and no power is used.
 */
package com.zendetor.fishing;

import com.zendetor.AEFishBlockEntity;
import com.zendetor.AEFishMenu;
import com.zendetor.InfusionOutputSide;
import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The fishing loot tables are the test's data pack: src/test/resources/data/minecraft/loot_table/gameplay. */
class FishingJobTest {
    /**
     * The length in ticks of one fishing batch, as FishingProcessor.duration computes it for
     * arguments 0 and 0. Tick counts below are whole batches plus a small margin.
     */
    private static final int BATCH = FishingProcessor.duration(0, 0);

    private static AEFishMenu open(AEFishBlockEntity machine, ServerPlayer player, boolean rod, int... buttons) {
        var pos = machine.getBlockPos();
        player.setPos(Vec3.atCenterOf(pos.above()));
        TestWorld.level().getBlockState(pos).useWithoutItem(TestWorld.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        var menu = (AEFishMenu) player.containerMenu;
        if (rod) {
            player.getInventory().add(new ItemStack(Items.FISHING_ROD));
            menu.clicked(AEFishMenu.HOTBAR_START, 0, ClickType.QUICK_MOVE, player);
        }
        // Each button must be accepted, so a wrong id fails here in open rather than later.
        for (int button : buttons) assertTrue(menu.clickMenuButton(player, button));
        return menu;
    }

    @Test
    void fishModeCatchGoesToTheMachineOnTheRightSide() {
        var player = TestWorld.player();
        BlockPos pos = TestWorld.freeSpot();
        AEFishBlockEntity fish = TestWorld.place("ae_fish", pos, player);
        // The neighbour is placed east of the fisher, the side the test expects the RIGHT output
        // to export to.
        WorldInteractionBlockEntity neighbour = TestWorld.place("ae_world_interaction_machine", pos.relative(Direction.EAST), player);
        TestWorld.power(fish, 10_000_000);
        open(fish, player, true, AEFishMenu.MODE_START + FishingLoot.FISH, AEFishMenu.TOGGLE_AUTO_EXPORT,
                InfusionOutputSide.RIGHT.buttonId());
        assertTrue(fish.getItem(AEFishBlockEntity.ROD_SLOT).is(Items.FISHING_ROD));
        TestWorld.tick(BATCH + 2);
        assertTrue(neighbour.getItem(0).is(Items.PUFFERFISH));
        // With auto-export on, none of the fisher's own output slots keeps the catch.
        for (int slot = 0; slot < AEFishBlockEntity.OUTPUT_COUNT; slot++) assertTrue(fish.getItem(slot).isEmpty());
    }

    @Test
    void treasureModeBlockingUnstackablesCatchesOnlyStackableTreasure() {
        var player = TestWorld.player();
        AEFishBlockEntity fish = TestWorld.place("ae_fish", TestWorld.freeSpot(), player);
        TestWorld.power(fish, 1_000_000);
        open(fish, player, true, AEFishMenu.MODE_START + FishingLoot.TREASURE, AEFishMenu.TOGGLE_BLOCK_UNSTACKABLE);
        // Four batches plus margin give four catches, which stack as four nautilus shells in slot
        // 0; slot 1 stays empty because nothing unstackable was kept.
        TestWorld.tick(4 * BATCH + 4);
        assertTrue(fish.getItem(0).is(Items.NAUTILUS_SHELL));
        assertEquals(4, fish.getItem(0).getCount());
        assertTrue(fish.getItem(1).isEmpty());
    }

    @Test
    void withoutRodNothingIsCaughtOrPaid() {
        var player = TestWorld.player();
        AEFishBlockEntity fish = TestWorld.place("ae_fish", TestWorld.freeSpot(), player);
        TestWorld.power(fish, 1_000_000);
        open(fish, player, false);
        TestWorld.tick(BATCH + 2);
        for (int slot = 0; slot < AEFishBlockEntity.OUTPUT_COUNT; slot++) assertTrue(fish.getItem(slot).isEmpty());
        // Value 3 of the settings stays 0, and the machine's AE buffer is still at its maximum, so
        // nothing was drawn.
        assertEquals(0, fish.getSettings().get(3));
        assertEquals(fish.getAEMaxPower(), fish.getAECurrentPower(), 1e-6);
    }
}
