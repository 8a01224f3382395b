/*
 * Checks dismantling with AE2's wrench. wrench() makes a registered item count as a wrench by
 * binding AE2's wrench tag to it. click right-clicks a block's top with the main hand, and
 * UpgradeCardJobTest reuses it. dropped sums the item entities of one kind near a position. The
 * tests cover which clicks dismantle, which open the menu, which fail or pass, and that a machine
 * can be reached through the lightning rod above it.
 */
package com.zendetor;

import appeng.util.InteractionUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WrenchJobTest {
    static Item wrench() {
        Item wrench = TestWorld.item("ae2:certus_quartz_wrench");
        // The tag is bound to this one item, so InteractionUtil's wrench check recognises it.
        BuiltInRegistries.ITEM.bindTag(InteractionUtil.WRENCH, List.of(wrench));
        return wrench;
    }

    static InteractionResult click(ServerPlayer player, BlockPos pos) {
        return TestWorld.click(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    static int dropped(BlockPos pos, Item item) {
        // The box is the block grown by two in every direction, so drops from machines eight
        // blocks apart are never counted together.
        return TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2, 2, 2)).stream()
                .filter(drop -> drop.getItem().is(item)).mapToInt(drop -> drop.getItem().getCount()).sum();
    }

    @Test
    void sneakingWrenchDismantlesAMachineWhichDropsItselfAndItsContents() {
        var player = TestWorld.player();
        var pos = TestWorld.freeSpot();
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", pos, player);
        // Five nether warts in slot 3 must come out as drops with the machine.
        machine.setItem(3, new ItemStack(Items.NETHER_WART, 5));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wrench()));
        player.setShiftKeyDown(true);

        // A sneaking wrench click consumes the action, removes the block, and drops one machine
        // item along with its contents.
        assertEquals(InteractionResult.CONSUME, click(player, pos));
        assertTrue(TestWorld.level().getBlockState(pos).isAir());
        assertEquals(1, dropped(pos, ModBlocks.AE_BREWING.get().asItem()));
        assertEquals(5, dropped(pos, Items.NETHER_WART));

        var hammer = pos.offset(8, 0, 0);
        TestWorld.place("ae_hammer", hammer, player);
        assertEquals(InteractionResult.CONSUME, click(player, hammer));
        assertEquals(1, dropped(hammer, ModBlocks.AE_HAMMER.get().asItem()));

        var stone = pos.offset(4, 0, 0);
        TestWorld.level().setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // A block that is not one of the machines returns PASS and stays in place.
        assertEquals(InteractionResult.PASS, click(player, stone));
        assertTrue(TestWorld.level().getBlockState(stone).is(Blocks.STONE));
    }

    @Test
    void wrenchNeedsASneakingBuilderWithAFreeMainHandAndReachesTheMachineUnderItsRod() {
        var player = TestWorld.player();
        var pos = TestWorld.freeSpot();
        var brewing = TestWorld.place("ae_brewing", pos, player).getBlockState();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wrench()));
        player.moveTo(Vec3.atCenterOf(pos.above()));
        // Without sneaking, the wrench click opens the brewing menu instead of dismantling.
        assertEquals(InteractionResult.CONSUME, click(player, pos));
        assertTrue(player.containerMenu instanceof AEBrewingMenu);
        player.closeContainer();

        player.setShiftKeyDown(true);
        // A sneaking player who may not build gets FAIL.
        player.getAbilities().mayBuild = false;
        assertEquals(InteractionResult.FAIL, click(player, pos));
        player.getAbilities().mayBuild = true;

        // With the wrench in the off hand and a stick in the main hand, the off-hand click passes
        // and the block is unchanged.
        player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        assertEquals(InteractionResult.PASS, TestWorld.click(player, InteractionHand.OFF_HAND, pos, Direction.UP));
        assertEquals(brewing, TestWorld.level().getBlockState(pos));

        var machine = pos.offset(4, 0, 0);
        TestWorld.place("ae_world_interaction_machine", machine, player);
        // Placing the world interaction machine also puts a lightning rod on top of it.
        assertTrue(TestWorld.level().getBlockState(machine.above()).is(Blocks.LIGHTNING_ROD));
        player.setItemInHand(InteractionHand.MAIN_HAND, player.getOffhandItem());
        // Clicking the rod dismantles the machine below, so both blocks turn to air and one
        // machine item drops.
        assertEquals(InteractionResult.CONSUME, click(player, machine.above()));
        assertTrue(TestWorld.level().getBlockState(machine).isAir());
        assertTrue(TestWorld.level().getBlockState(machine.above()).isAir());
        assertEquals(1, dropped(machine, ModBlocks.AE_WORLD_INTERACTION_MACHINE.get().asItem()));
    }
}
