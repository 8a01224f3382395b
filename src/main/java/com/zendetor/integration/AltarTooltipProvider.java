/*
 * Gives the infusion pedestal block entity AE2 tooltip support for stored power and grid node
 * state. registerCommon registers the two data providers for the entity class under altar-specific
 * ids. registerClient registers matching bodies that apply only to that entity placed in an
 * InfusionPedestaBlock.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.InfusionPedestaBlock;
import com.zendetor.InfusionPedestaBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class AltarTooltipProvider implements TooltipProvider {
    /**
     * The altar prefix keeps these ids apart from those of the other providers in this package,
     * which all use the ae2mm namespace.
     */
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath("ae2mm", "altar_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath("ae2mm", "altar_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        registration.addBlockEntityData(POWER, InfusionPedestaBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, InfusionPedestaBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        registration.addBlockEntityBody(InfusionPedestaBlockEntity.class, InfusionPedestaBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(InfusionPedestaBlockEntity.class, InfusionPedestaBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
