/*
 * Helper that opens the enchanting table page in the AE2 guide for a player.
 */
package com.zendetor.client;

import appeng.items.tools.GuideItem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Opens the enchanting table's guide page.
 */
public final class EnchantingTableGuide {
    public static final ResourceLocation PAGE = ResourceLocation
            .fromNamespaceAndPath("ae2mm", "ae_enchanting_table.md");

    private EnchantingTableGuide() {
    }

    public static void open(final Player player) {
        // With a null player nothing is opened.
        if (player != null) {
            GuidesCommon.openGuide(player, GuideItem.GUIDE_ID, PageAnchor.page(PAGE));
        }
    }
}
