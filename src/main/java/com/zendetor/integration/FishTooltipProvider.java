/*
 * Attaches AE2's power storage and grid node state tooltip rows to the fish block entity. Common
 * registration adds the two data providers, and client registration adds matching body rows for
 * the fish block. Each row reuses one of two fixed ids across both sides.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.AEFishBlock;
import com.zendetor.AEFishBlockEntity;

import net.minecraft.resources.ResourceLocation;

/** In-game tooltip rows for power storage and grid node state of the fish block. */
public final class FishTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "fish_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "fish_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        // Same ids as the client rows below, which links each body row to the data collected here.
        registration.addBlockEntityData(POWER, AEFishBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, AEFishBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        // Fresh provider instances are used for the body, separate from those registered as data
        // providers.
        registration.addBlockEntityBody(AEFishBlockEntity.class, AEFishBlock.class, POWER,
                new PowerStorageDataProvider());
        registration.addBlockEntityBody(AEFishBlockEntity.class, AEFishBlock.class, GRID,
                new GridNodeStateDataProvider());
    }
}
