/*
 * Checks that a reactor build draws on both ME storage and the player's inventory, and takes
 * nothing from either while any material is short.
 */
package com.zendetor.reactor;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.ReactorControllerMenu;
import com.zendetor.TestWorld;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReactorRulesTest {
    @Test
    void buildTakesWhatMeHoldsAndThePlayerTheRestButNothingWhileShort() {
        var owner = TestWorld.player();
        var pos = TestWorld.freeSpot();
        ReactorControllerBlockEntity controller = TestWorld.place("ae_reactors_controller", pos, owner);
        var shell = BuiltInRegistries.BLOCK.get(ReactorStructure.CASING).asItem();
        // Finds the rod as the block of the cell whose path is "ae_reactors_fuelrod"; orElseThrow
        // fails the test if no cell has that path.
        var rod = BuiltInRegistries.BLOCK.get(ReactorStructure.definition().cells().stream()
                .filter(cell -> cell.block().getPath().equals("ae_reactors_fuelrod")).findFirst().orElseThrow().block()).asItem();
        var storage = TestWorld.power(controller, 1_000_000_000).getStorageService().getInventory();
        storage.insert(AEItemKey.of(shell), 200, Actionable.MODULATE, IActionSource.empty());
        var inventory = owner.getInventory();
        inventory.setItem(0, new ItemStack(shell, 14));
        inventory.setItem(1, new ItemStack(rod, 17));
        inventory.setItem(2, new ItemStack(BuiltInRegistries.BLOCK.get(ReactorStructure.PATTERN), 2));
        inventory.setItem(3, new ItemStack(BuiltInRegistries.BLOCK.get(ReactorStructure.CONTROLLER)));
        TestWorld.use(owner, pos);
        owner.containerMenu.clickMenuButton(owner, ReactorControllerMenu.PLACE_STRUCTURE);
        // 17 rods are three short of the 20 the second attempt uses up, and actionAmount reports
        // that shortfall of 3; ME still holds 200 casings and the inventory still holds 14.
        assertEquals(ReactorControllerBlockEntity.STATUS_MATERIALS, controller.actionStatus());
        assertEquals(3, controller.actionAmount());
        assertEquals(200, storage.getAvailableStacks().get(AEItemKey.of(shell)));
        assertEquals(14, inventory.getItem(0).getCount());
        assertFalse(controller.isFormed());

        inventory.setItem(1, new ItemStack(rod, 20));
        owner.containerMenu.clickMenuButton(owner, ReactorControllerMenu.PLACE_STRUCTURE);
        // With 20 rods the build forms and uses all 200 casings in ME, the 14 in the inventory,
        // and every rod, pattern block and controller item held.
        assertTrue(controller.isFormed());
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(shell)));
        for (int slot = 0; slot < 4; slot++) assertTrue(inventory.getItem(slot).isEmpty());
    }
}
