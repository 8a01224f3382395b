/*
 * Registers AE2 tooltip support for the dissolution chamber so its stored power and grid node
 * state can be shown. registerCommon binds the power-storage and grid-node data providers to
 * DissolutionChamberBlockEntity under two dissolution ids. registerClient adds the bodies under
 * those ids for that entity inside a DissolutionChamberBlock.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.DissolutionChamberBlock;
import com.zendetor.DissolutionChamberBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class DissolutionTooltipProvider implements TooltipProvider {
    /**
     * Both hooks read these shared constants, so the common data and the client body always use
     * identical ids.
     */
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath("ae2mm", "dissolution_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath("ae2mm", "dissolution_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        registration.addBlockEntityData(POWER, DissolutionChamberBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, DissolutionChamberBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        registration.addBlockEntityBody(DissolutionChamberBlockEntity.class, DissolutionChamberBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(DissolutionChamberBlockEntity.class, DissolutionChamberBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
