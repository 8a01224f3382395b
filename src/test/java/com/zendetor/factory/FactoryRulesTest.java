/*
 * Checks the factory controller's refusal rules on a controller stocked by FactoryJobTest. A build
 * short of materials, or blocked by a foreign block, reports a status and an amount and changes
 * nothing. Dismantling counts only quick clicks by one player. A tier installer stack short of its
 * cost leaves both the machines and the stack alone.
 */
package com.zendetor.factory;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.zendetor.FactoryComponentBlock;
import com.zendetor.FactoryControllerBlockEntity;
import com.zendetor.FactoryControllerMenu;
import com.zendetor.TestWorld;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FactoryRulesTest {
    @Test
    void buildShortOfMaterialsReportsTheShortfallAndTakesNothing() {
        var owner = TestWorld.player();
        var controller = FactoryJobTest.controllerWithMaterials(owner);
        var storage = controller.getMainNode().getGrid().getStorageService().getInventory();
        var stone = AEItemKey.of(Blocks.STONE);
        // Ten stone are removed, so the build falls 10 short.
        storage.extract(stone, 10, Actionable.MODULATE, IActionSource.empty());
        owner.containerMenu.clickMenuButton(owner, FactoryControllerMenu.PLACE_STRUCTURE);
        assertEquals(FactoryControllerBlockEntity.STATUS_MATERIALS, controller.actionStatus());
        // actionAmount carries the shortfall of 10, and storage still holds 5974 − 10 = 5964
        // stone, so nothing was taken.
        assertEquals(10, controller.actionAmount());
        assertEquals(5964, storage.getAvailableStacks().get(stone));
        assertFalse(controller.isFormed());
    }

    @Test
    void foreignBlockInTheFootprintIsAConflictAndNothingIsBuilt() {
        var owner = TestWorld.player();
        var controller = FactoryJobTest.controllerWithMaterials(owner);
        var level = TestWorld.level();
        // The prospective formation gives the positions the factory would occupy, based on the
        // controller's facing and position, before anything is built.
        var formation = FactoryStructures.prospective(FactoryStructures.view(level),
                controller.getBlockState().getValue(FactoryComponentBlock.FACING), controller.getBlockPos());
        var casing = formation.position(FactoryStructure.definition().casingOffsets().getFirst());
        level.setBlockAndUpdate(casing, Blocks.DIRT.defaultBlockState());
        owner.containerMenu.clickMenuButton(owner, FactoryControllerMenu.PLACE_STRUCTURE);
        assertEquals(FactoryControllerBlockEntity.STATUS_CONFLICT, controller.actionStatus());
        // One foreign block is reported. The second casing position stays air and no stone left
        // storage, so the build is all or nothing.
        assertEquals(1, controller.actionAmount());
        assertTrue(level.getBlockState(formation.position(FactoryStructure.definition().casingOffsets().get(1))).isAir());
        assertEquals(5974, controller.getMainNode().getGrid().getStorageService().getInventory()
                .getAvailableStacks().get(AEItemKey.of(Blocks.STONE)));
    }

    @Test
    void dismantleNeedsEightClicksOfOnePlayerWithinTwentyTicksOfEachOther() {
        var owner = TestWorld.player();
        var controller = FactoryJobTest.builtFactory(owner);
        var menu = owner.containerMenu;
        for (int click = 0; click < 7; click++) menu.clickMenuButton(owner, FactoryControllerMenu.DISMANTLE_STRUCTURE);
        var other = TestWorld.player();
        TestWorld.use(other, controller.getBlockPos());
        // A click by another player restarts the count at 1.
        other.containerMenu.clickMenuButton(other, FactoryControllerMenu.DISMANTLE_STRUCTURE);
        assertEquals(1, controller.dismantleClicks());
        for (int click = 0; click < 7; click++) menu.clickMenuButton(owner, FactoryControllerMenu.DISMANTLE_STRUCTURE);
        // The owner's seven clicks after the switch bring the count to at most 7, and the 21-tick
        // pause is longer than the 20-tick window.
        TestWorld.tick(21);
        // This late click starts a new count at 1 instead of being the eighth, so the factory
        // stays formed.
        menu.clickMenuButton(owner, FactoryControllerMenu.DISMANTLE_STRUCTURE);
        assertEquals(1, controller.dismantleClicks());
        assertTrue(controller.isFormed());
    }

    @Test
    void tierInstallerShortOfItsCostLeavesTheMachinesAndTheStack() {
        var owner = TestWorld.player();
        var controller = FactoryJobTest.builtFactory(owner);
        // 15 installers, one fewer than the 16 that the upgrade consumes in FactoryJobTest.
        var installer = new ItemStack(TestWorld.item("mekanism_extras:absolute_tier_installer"), 15);
        owner.setItemInHand(InteractionHand.MAIN_HAND, installer);
        var pos = controller.getBlockPos();
        TestWorld.click(owner, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        assertEquals(15, owner.getMainHandItem().getCount());
        var smelting = FactoryStructure.definition().cells().stream()
                .filter(cell -> cell.block().getPath().equals("ultimate_smelting_factory")).findFirst().orElseThrow();
        assertEquals(ResourceLocation.parse("mekanism:ultimate_smelting_factory"), BuiltInRegistries.BLOCK.getKey(
                TestWorld.level().getBlockState(controller.formation().position(smelting.offset())).getBlock()));
        // No tier has been paid for.
        assertEquals(0, controller.processor().paidTiers());
    }
}
