/*
 * Checks which rare Apotheosis gear SalvageProgress treats as protected after one tick. A helmet
 * worn in its own head slot counts as protected, while the same helmet held in the main hand does
 * not.
 */
package com.zendetor;

import dev.shadowsoffire.apotheosis.Apoth;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SalvageProgressJobTest {
    private static ItemStack rareHelmet() {
        var helmet = new ItemStack(Items.IRON_HELMET);
        // Only the rarity component is set, so the outcome depends on the equipment slot alone.
        helmet.set(Apoth.Components.RARITY, ResourceLocation.parse("apotheosis:rare"));
        return helmet;
    }

    @Test
    void gearWornInItsOwnSlotIsMarkedProtectedButNotInAHand() {
        var player = TestWorld.player();
        player.setItemSlot(EquipmentSlot.HEAD, rareHelmet());
        player.setItemSlot(EquipmentSlot.MAINHAND, rareHelmet());
        // The check follows one server tick, so the marking is expected to be applied while
        // ticking.
        TestWorld.tick(1);
        assertTrue(SalvageProgress.protectedItem(player.getItemBySlot(EquipmentSlot.HEAD)));
        assertFalse(SalvageProgress.protectedItem(player.getMainHandItem()));
    }
}
