/*
 * Adds AE2 tooltip lines for stored power and grid node state to the bee gene bank block entity,
 * but only once ModBlockEntities holds its block entity type. When that type is present, the flow
 * matches the other tooltip providers: common data providers keyed by two ids, then client bodies
 * under the same ids for that entity inside a BeeGeneBankBlock.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.BeeGeneBankBlock;
import com.zendetor.BeeGeneBankBlockEntity;
import com.zendetor.ModBlockEntities;

import net.minecraft.resources.ResourceLocation;

public final class BeeGeneBankTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.parse("ae2mm:bee_gene_bank_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.parse("ae2mm:bee_gene_bank_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        // The same null test guards registerClient, so common data and client bodies are either
        // both registered or both skipped.
        if (ModBlockEntities.AE_BEE_GENE_BANK == null) {
            return;
        }
        registration.addBlockEntityData(POWER, BeeGeneBankBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, BeeGeneBankBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        if (ModBlockEntities.AE_BEE_GENE_BANK == null) {
            return;
        }
        registration.addBlockEntityBody(BeeGeneBankBlockEntity.class, BeeGeneBankBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(BeeGeneBankBlockEntity.class, BeeGeneBankBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
