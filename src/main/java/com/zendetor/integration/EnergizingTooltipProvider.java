/*
 * Registers AE2's in-game tooltip providers for AEEnergizingBlockEntity using AE2's stock
 * power-storage and grid-node-state providers. registerCommon adds the data collectors and
 * registerClient adds the bodies shown on AEEnergizingBlock. Both methods key their entries by the
 * same two ids.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.AEEnergizingBlock;
import com.zendetor.AEEnergizingBlockEntity;
import com.zendetor.ModBlocks;

import net.minecraft.resources.ResourceLocation;

public final class EnergizingTooltipProvider implements TooltipProvider {

    /**
     * These ids tie each data provider in registerCommon to its body in registerClient, so they
     * must stay identical in both methods.
     */
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "energizing_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "energizing_grid_node");

    @Override
    public void registerCommon(CommonRegistration event) {
        // The gate is on the block field ModBlocks.AE_ENERGIZING_ORB rather than on a block entity
        // type. registerClient checks the same field, so the two sides are skipped together.
        if (ModBlocks.AE_ENERGIZING_ORB == null) {
            return;
        }
        event.addBlockEntityData(
                POWER,
                AEEnergizingBlockEntity.class,
                new PowerStorageDataProvider());
        event.addBlockEntityData(
                GRID,
                AEEnergizingBlockEntity.class,
                new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration event) {
        if (ModBlocks.AE_ENERGIZING_ORB == null) {
            return;
        }
        // Bodies are limited to the pair AEEnergizingBlockEntity plus AEEnergizingBlock, and each
        // reads the data stored under the id passed with it.
        event.addBlockEntityBody(
                AEEnergizingBlockEntity.class,
                AEEnergizingBlock.class,
                POWER,
                new PowerStorageDataProvider());
        event.addBlockEntityBody(
                AEEnergizingBlockEntity.class,
                AEEnergizingBlock.class,
                GRID,
                new GridNodeStateDataProvider());
    }
}
