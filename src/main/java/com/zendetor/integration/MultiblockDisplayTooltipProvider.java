/*
 * Gives the multiblock display block entity a custom tooltip name, registered on the client only.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;

import com.zendetor.MultiblockDisplayBlock;
import com.zendetor.MultiblockDisplayBlockEntity;

import net.minecraft.resources.ResourceLocation;

public final class MultiblockDisplayTooltipProvider implements TooltipProvider {
    @Override
    public void registerClient(ClientRegistration registration) {
        // The cast holds because the provider is bound to MultiblockDisplayBlockEntity.
        registration.addBlockEntityName(MultiblockDisplayBlockEntity.class, MultiblockDisplayBlock.class,
                ResourceLocation.parse("ae2mm:multiblock_display_name"), (blockEntity, context)
                        -> ((MultiblockDisplayBlockEntity) blockEntity).getName());
    }
}
