/*
 * Registers AE2 in-game tooltip support for the atomic reconstructor block entity: its stored
 * power and its grid node state. registerCommon attaches AE2's data providers and registerClient
 * attaches the matching body renderers, pairing each one under the same id.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.ModBlockEntities;
import com.zendetor.ReconstructorBlock;
import com.zendetor.ReconstructorBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class ReconstructorTooltipProvider implements TooltipProvider {
    /**
     * Each id links the data written in registerCommon to the body shown in registerClient, so
     * both methods must use the same constant.
     */
    private static final ResourceLocation POWER = ResourceLocation.parse("ae2mm:atomic_reconstructor_power_storage");
    private static final ResourceLocation GRID =
        ResourceLocation.parse("ae2mm:atomic_reconstructor_grid_node");
    @Override
    public void registerCommon(CommonRegistration registration) {
        // A null block entity type means the machine is not registered, and nothing is added, so
        // no provider refers to its classes.
        if (ModBlockEntities.AE_ATOMIC_RECONSTRUCTOR == null) return;
        registration.addBlockEntityData(POWER, ReconstructorBlockEntity.class,
            new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, ReconstructorBlockEntity.class,
            new GridNodeStateDataProvider());
    }
    @Override
    public void registerClient(ClientRegistration registration) {
        // Kept identical to the check in registerCommon so no body is registered without its data.
        if (ModBlockEntities.AE_ATOMIC_RECONSTRUCTOR == null) return;
        registration.addBlockEntityBody(ReconstructorBlockEntity.class,
            ReconstructorBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(ReconstructorBlockEntity.class,
            ReconstructorBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
