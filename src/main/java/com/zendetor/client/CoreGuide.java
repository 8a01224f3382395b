/*
 * Opens AE2's guide for a player at this mod's crafting core page, using AE2's guide id through
 * the guideme API; a null player is ignored.
 */
package com.zendetor.client;

import appeng.items.tools.GuideItem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Opens AE2's guide at the crafting core page.
 */
public final class CoreGuide
{
    public static final ResourceLocation PAGE =
            ResourceLocation.fromNamespaceAndPath(
                    "ae2mm", "ae_crafting_core.md");

    private CoreGuide()
    {
    }

    public static void open(Player player)
    {
        if (player != null)
        {
            GuidesCommon.openGuide(player, GuideItem.GUIDE_ID, PageAnchor.page(PAGE));
        }
    }
}
