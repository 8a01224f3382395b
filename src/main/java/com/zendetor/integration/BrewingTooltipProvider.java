/*
 * Registers AE2 tooltip support for the brewing block entity so its stored power and grid node
 * state can be shown. registerCommon attaches the power-storage and grid-node data providers under
 * two brewing ids. registerClient adds bodies under the same ids for AEBrewingBlockEntity inside
 * an AEBrewingBlock.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.AEBrewingBlock;
import com.zendetor.AEBrewingBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class BrewingTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath("ae2mm", "brewing_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath("ae2mm", "brewing_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        // Fresh provider instances are created here and again in registerClient, so no provider
        // object is shared between the two hooks.
        registration.addBlockEntityData(POWER, AEBrewingBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, AEBrewingBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        registration.addBlockEntityBody(AEBrewingBlockEntity.class, AEBrewingBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(AEBrewingBlockEntity.class, AEBrewingBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
