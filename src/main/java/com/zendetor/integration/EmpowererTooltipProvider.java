/*
 * Registers AE2's in-game tooltip support for EmpowererBlockEntity by reusing AE2's stock
 * power-storage and grid-node-state providers. registerCommon attaches the data collectors and
 * registerClient attaches the matching bodies. Both use the same POWER and GRID ids, so each
 * rendered body is paired with the data registered under its id.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.EmpowererBlock;
import com.zendetor.EmpowererBlockEntity;
import com.zendetor.ModBlockEntities;

import net.minecraft.resources.ResourceLocation;

public final class EmpowererTooltipProvider implements TooltipProvider {

    private static final ResourceLocation POWER = ResourceLocation.parse("ae2mm:empowerer_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.parse("ae2mm:empowerer_grid_node");

    @Override
    public void registerCommon(CommonRegistration event) {
        // When ModBlockEntities.AE_EMPOWERER is null nothing is registered. registerClient checks
        // the same field, so data and body registrations are either both made or both skipped.
        if (ModBlockEntities.AE_EMPOWERER == null) {
            return;
        }
        event.addBlockEntityData(POWER, EmpowererBlockEntity.class, new PowerStorageDataProvider());
        event.addBlockEntityData(GRID, EmpowererBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration event) {
        if (ModBlockEntities.AE_EMPOWERER == null) {
            return;
        }
        event.addBlockEntityBody(EmpowererBlockEntity.class, EmpowererBlock.class, POWER, new PowerStorageDataProvider());
        event.addBlockEntityBody(EmpowererBlockEntity.class, EmpowererBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
