/*
 * Registers AE2 in-game tooltip data for the time crystal grower block entity: power storage and
 * grid node state. Server-side data providers go in registerCommon and the client bodies showing
 * them go in registerClient, each pair joined by a shared id.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.ModBlockEntities;
import com.zendetor.TimeCrystalGrowerBlock;
import com.zendetor.TimeCrystalGrowerBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class TimeCrystalGrowerTooltipProvider implements TooltipProvider {
    /**
     * These ids are shared by both registration methods; renaming one in only one place leaves a
     * body with no data.
     */
    private static final ResourceLocation POWER = ResourceLocation.parse("ae2mm:time_crystal_grower_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.parse("ae2mm:time_crystal_grower_grid_node");
    @Override
    public void registerCommon(CommonRegistration registration) {
        // With the grower's block entity type unregistered (null), both registration steps do
        // nothing.
        if (ModBlockEntities.AE_TIME_CRYSTAL_GROWER == null) return;
        registration.addBlockEntityData(POWER, TimeCrystalGrowerBlockEntity.class,
            new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, TimeCrystalGrowerBlockEntity.class,
            new GridNodeStateDataProvider());
    }
    @Override
    public void registerClient(ClientRegistration registration) {
        // Same guard as registerCommon, so the two sides stay in step.
        if (ModBlockEntities.AE_TIME_CRYSTAL_GROWER == null) return;
        registration.addBlockEntityBody(TimeCrystalGrowerBlockEntity.class,
            TimeCrystalGrowerBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(TimeCrystalGrowerBlockEntity.class,
            TimeCrystalGrowerBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
