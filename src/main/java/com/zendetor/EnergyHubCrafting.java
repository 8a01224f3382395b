/*
 * Turns a map of item shortages into AE2 auto-craft entries and opens AE2's craft confirmation
 * menu hosted by the display. The attempt counts as successful only if that menu really opened
 * with this display as host, which also records the page the order came from.
 */
package com.zendetor;

import appeng.api.stacks.AEItemKey;
import appeng.helpers.ICraftingGridMenu;
import appeng.menu.locator.MenuLocators;
import appeng.menu.me.crafting.CraftConfirmMenu;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** Converts and opens AE2's own confirmation menu for Energy Hub card shortages. */
final class EnergyHubCrafting {
    private EnergyHubCrafting() {
    }

    /** One quantity-only entry per requested pattern output. */
    static List<ICraftingGridMenu.AutoCraftEntry> requests(Map<AEItemKey, Long> shortages) {
        // Skips non-positive amounts; each entry's list has one zero per unit, e.g. 3 gives
        // [0,0,0], and toIntExact throws above the int range.
        return shortages.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> new ICraftingGridMenu.AutoCraftEntry(
                        entry.getKey(), Collections.nCopies(Math.toIntExact(entry.getValue()), 0)))
                .toList();
    }

    static boolean open(MultiblockDisplayBlockEntity display, ServerPlayer player,
                        Map<AEItemKey, Long> shortages, boolean fromCards) {
        if (!display.canConfirmEnergyOrder(player)) return false;
        CraftConfirmMenu.openWithCraftingList(
                display, player, MenuLocators.forBlockEntity(display), requests(shortages));
        // The opening call returns nothing, so success is checked by seeing which menu the player
        // now has open.
        if (player.containerMenu instanceof CraftConfirmMenu menu && menu.getHost() == display) {
            display.rememberEnergyOrderPage(player, fromCards);
            return true;
        }
        return false;
    }
}
