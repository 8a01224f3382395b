/*
 * Hooks the adaptive compact factory into AE2's in-game tooltip integration so its stored power
 * and grid node state can be shown. registerCommon binds the power-storage and grid-node data
 * providers to the block entity class under two ids. registerClient adds tooltip bodies under the
 * same ids when that entity sits in an AdaptiveCompactFactoryBlock.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.AdaptiveCompactFactoryBlock;
import com.zendetor.AdaptiveCompactFactoryBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class AdaptiveTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath("ae2mm", "adaptive_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath("ae2mm", "adaptive_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        // POWER and GRID are reused in registerClient so that each body lines up with the data
        // registered here.
        registration.addBlockEntityData(POWER, AdaptiveCompactFactoryBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, AdaptiveCompactFactoryBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        registration.addBlockEntityBody(AdaptiveCompactFactoryBlockEntity.class, AdaptiveCompactFactoryBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(AdaptiveCompactFactoryBlockEntity.class, AdaptiveCompactFactoryBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
