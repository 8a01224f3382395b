/*
 * Opens the guide named by GuideItem.GUIDE_ID at the PAGE anchor for the given player, and does
 * nothing when the player is null.
 */
package com.zendetor.client;

import appeng.items.tools.GuideItem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class AltarGuide {
    public static final ResourceLocation PAGE =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "ae_infusion_altar.md");

    private AltarGuide() {
    }

    public static void open(Player player) {
        if (player != null) {
            GuidesCommon.openGuide(player, GuideItem.GUIDE_ID, PageAnchor.page(PAGE));
        }
    }
}
