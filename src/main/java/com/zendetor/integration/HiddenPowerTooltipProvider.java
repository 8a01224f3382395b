/*
 * Adds AE2's power storage and grid node state tooltip rows for the hidden backup power block
 * entity. Common registration adds the data providers and client registration adds the body rows,
 * both keyed by the same two ids. Both sides skip all registration when the hidden backup power
 * block is null.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.AEHiddenBackupPowerBlock;
import com.zendetor.AEHiddenBackupPowerBlockEntity;
import com.zendetor.ModBlocks;

import net.minecraft.resources.ResourceLocation;

public final class HiddenPowerTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "hidden_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "hidden_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        // With no hidden backup power block, nothing is registered on this side.
        if (ModBlocks.AE_HIDDEN_BACKUP_POWER == null) return;
        registration.addBlockEntityData(POWER, AEHiddenBackupPowerBlockEntity.class,
                new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, AEHiddenBackupPowerBlockEntity.class,
                new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        // Same guard as the common side, so the client never adds rows for data that was not
        // registered.
        if (ModBlocks.AE_HIDDEN_BACKUP_POWER == null) return;
        registration.addBlockEntityBody(AEHiddenBackupPowerBlockEntity.class,
                AEHiddenBackupPowerBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(AEHiddenBackupPowerBlockEntity.class,
                AEHiddenBackupPowerBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
