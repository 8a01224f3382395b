/*
 * Shows AE2's power storage and grid node state tooltip rows for the latex extraction processor.
 * Common registration adds the data providers under two fixed ids. Client registration adds body
 * rows for that block and block entity under the same ids.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.LatexExtractionProcessorBlock;
import com.zendetor.LatexExtractionProcessorBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class LatexTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "latex_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "latex_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        // Data is collected under the power id so the client body row with that id can show it.
        registration.addBlockEntityData(POWER, LatexExtractionProcessorBlockEntity.class,
                new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, LatexExtractionProcessorBlockEntity.class,
                new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        // Rows appear only for a latex extraction processor block entity on a
        // LatexExtractionProcessorBlock.
        registration.addBlockEntityBody(LatexExtractionProcessorBlockEntity.class,
                LatexExtractionProcessorBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(LatexExtractionProcessorBlockEntity.class, LatexExtractionProcessorBlock.class,
                GRID, new GridNodeStateDataProvider());
    }
}
