/*
 * Gives the fluid laser base block entity AE2's standard power storage and grid node state tooltip
 * rows. Common registration adds the data providers under two fixed ids. Client registration adds
 * body rows for the fluid laser base block under the same ids.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.FluidLaserBaseBlock;
import com.zendetor.FluidLaserBaseBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class FluidLaserTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "fluid_laser_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "fluid_laser_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        // Stored energy data is collected under the power id for the client row with that id.
        registration.addBlockEntityData(POWER, FluidLaserBaseBlockEntity.class,
                new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, FluidLaserBaseBlockEntity.class,
                new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        // Body rows apply only where the fluid laser base block entity sits on a
        // FluidLaserBaseBlock.
        registration.addBlockEntityBody(FluidLaserBaseBlockEntity.class, FluidLaserBaseBlock.class,
                POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(FluidLaserBaseBlockEntity.class, FluidLaserBaseBlock.class,
                GRID, new GridNodeStateDataProvider());
    }
}
