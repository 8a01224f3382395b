/*
 * Supplies tooltip data for the world interaction machine: power, grid node state, and whether a
 * rod is fitted. Unlike guarded providers, registration here runs unconditionally. For the rod,
 * the common side copies the block state's ROD property into the synced tag under "AE2MMWorldRod",
 * and the client side reads that key back and adds a translated line saying installed or absent.
 */
package com.zendetor.integration;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider;
import appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider;

import com.zendetor.WorldInteractionBlock;
import com.zendetor.WorldInteractionBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class WorldInteractionTooltipProvider implements TooltipProvider {
    /**
     * Each id pairs one common data provider with one client body below.
     */
    private static final ResourceLocation POWER = ResourceLocation.parse("ae2mm:world_machine_power");
    private static final ResourceLocation GRID = ResourceLocation.parse("ae2mm:world_machine_grid");
    private static final ResourceLocation ROD = ResourceLocation.parse("ae2mm:world_machine_rod");

    @Override
    public void registerCommon(CommonRegistration registration) {
        registration.addBlockEntityData(POWER, WorldInteractionBlockEntity.class, new PowerStorageDataProvider());
        registration.addBlockEntityData(GRID, WorldInteractionBlockEntity.class, new GridNodeStateDataProvider());
        // The tag key written here must match the key the client body reads in registerClient.
        registration.addBlockEntityData(ROD, WorldInteractionBlockEntity.class,
            (player, blockEntity, data) -> data.putBoolean("AE2MMWorldRod",
                ((WorldInteractionBlockEntity) blockEntity)
                    .getBlockState().getValue(WorldInteractionBlock.ROD)));
    }

    @Override
    public void registerClient(ClientRegistration registration) {
        registration.addBlockEntityBody(WorldInteractionBlockEntity.class, WorldInteractionBlock.class, POWER,
            new PowerStorageDataProvider());
        registration.addBlockEntityBody(WorldInteractionBlockEntity.class, WorldInteractionBlock.class, GRID,
            new GridNodeStateDataProvider());
        // The rod body pairs with the ROD data provider through the shared ROD id.
        registration.addBlockEntityBody(WorldInteractionBlockEntity.class, WorldInteractionBlock.class, ROD,
            (blockEntity, context, tooltip) -> {
                // Same cast guarantee as on the common side, since the body is bound to this block
                // entity class.
                WorldInteractionBlockEntity machine = (WorldInteractionBlockEntity) blockEntity;
                // Prefer the server-synced value, fall back to the client-side block state
                boolean hasRod = context.serverData().contains("AE2MMWorldRod")
                    ? context.serverData().getBoolean("AE2MMWorldRod")
                    : machine.getBlockState().getValue(WorldInteractionBlock.ROD);
                // The translation key ends in rod_installed or rod_absent, so both keys need
                // entries in the language files.
                tooltip.addLine(Component.translatable("gui.ae2mm.world_machine.rod_"
                    + (hasRod ? "installed" : "absent")));
            });
    }
}
