/*
 * Opens the AE2 guidebook at this mod's fish page for a player through GuideME's common API.
 */
package com.zendetor.client;

import appeng.items.tools.GuideItem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class FishGuide {
    public static final ResourceLocation PAGE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "ae_fish.md");

    private FishGuide() {
    }

    public static void open(Player player) {
        // A null player is ignored and nothing opens.
        if (player != null) {
            GuidesCommon.openGuide(player, GuideItem.GUIDE_ID, PageAnchor.page(PAGE));
        }
    }
}
