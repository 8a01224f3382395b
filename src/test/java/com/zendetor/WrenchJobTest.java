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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WrenchJobTest {
    static Item wrench() {
        Item wrench = TestWorld.item("ae2:certus_quartz_wrench");
        BuiltInRegistries.ITEM.bindTag(InteractionUtil.WRENCH, List.of(wrench));
        return wrench;
    }

    static PlayerInteractEvent.RightClickBlock click(ServerPlayer player, BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    static int dropped(BlockPos pos, Item item) {
        return TestWorld.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2, 2, 2)).stream()
                .filter(drop -> drop.getItem().is(item)).mapToInt(drop -> drop.getItem().getCount()).sum();
    }

    @Test
    void sneakingWrenchDismantlesAMachineWhichDropsItselfAndItsContents() {
        var player = TestWorld.player();
        var pos = TestWorld.freeSpot();
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", pos, player);
        machine.setItem(3, new ItemStack(Items.NETHER_WART, 5));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wrench()));
        player.setShiftKeyDown(true);

        assertTrue(click(player, pos).isCanceled());
        assertTrue(TestWorld.level().getBlockState(pos).isAir());
        assertEquals(1, dropped(pos, ModBlocks.AE_BREWING.get().asItem()));
        assertEquals(5, dropped(pos, Items.NETHER_WART));

        var stone = pos.offset(4, 0, 0);
        TestWorld.level().setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        assertFalse(click(player, stone).isCanceled());
        assertTrue(TestWorld.level().getBlockState(stone).is(Blocks.STONE));
    }

    @Test
    void wrenchNeedsASneakingBuilderWithAFreeMainHandAndReachesTheMachineUnderItsRod() {
        var player = TestWorld.player();
        var pos = TestWorld.freeSpot();
        var brewing = TestWorld.place("ae_brewing", pos, player).getBlockState();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(wrench()));
        assertFalse(click(player, pos).isCanceled());

        player.setShiftKeyDown(true);
        player.getAbilities().mayBuild = false;
        var refused = click(player, pos);
        assertTrue(refused.isCanceled());
        assertEquals(InteractionResult.FAIL, refused.getCancellationResult());
        player.getAbilities().mayBuild = true;

        player.setItemInHand(InteractionHand.OFF_HAND, player.getMainHandItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        assertFalse(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.OFF_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))).isCanceled());
        assertEquals(brewing, TestWorld.level().getBlockState(pos));

        var machine = pos.offset(4, 0, 0);
        TestWorld.place("ae_world_interaction_machine", machine, player);
        assertTrue(TestWorld.level().getBlockState(machine.above()).is(Blocks.LIGHTNING_ROD));
        player.setItemInHand(InteractionHand.MAIN_HAND, player.getOffhandItem());
        assertTrue(click(player, machine.above()).isCanceled());
        assertTrue(TestWorld.level().getBlockState(machine).isAir());
        assertTrue(TestWorld.level().getBlockState(machine.above()).isAir());
        assertEquals(1, dropped(machine, ModBlocks.AE_WORLD_INTERACTION_MACHINE.get().asItem()));
    }
}
