/*
 * Registers AE2 tooltip support for the crafting core block entity, covering stored power and grid
 * node state. Common registration binds the two data providers to CraftingCoreBlockEntity under
 * core-prefixed ids. Client registration adds the matching bodies for that entity when it is
 * placed in a CraftingCoreBlock.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.CraftingCoreBlock;
import com.zendetor.CraftingCoreBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class CoreTooltipProvider implements TooltipProvider {
    private static final ResourceLocation POWER = ResourceLocation.fromNamespaceAndPath("ae2mm", "core_power_storage");
    private static final ResourceLocation GRID = ResourceLocation.fromNamespaceAndPath("ae2mm", "core_grid_node");

    @Override
    public void registerCommon(CommonRegistration registration) {
        registration.addBlockEntityData(POWER, CraftingCoreBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, CraftingCoreBlockEntity.class, new GridNodeStateDataProvider());
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        // Both the entity class and the block class are passed, which pairs the body with this
        // core block specifically rather than with the entity class alone.
        registration.addBlockEntityBody(CraftingCoreBlockEntity.class, CraftingCoreBlock.class, POWER, new PowerStorageDataProvider());
        registration.addBlockEntityBody(CraftingCoreBlockEntity.class, CraftingCoreBlock.class, GRID, new GridNodeStateDataProvider());
    }
}
