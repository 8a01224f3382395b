/*
 * Registers two client resource-reload listeners: an EnergyHubWallAnimation, and a lambda that
 * calls modelsReloaded on ProjectionMeshCache and MysticOccultismPreview after each reload, which
 * makes ProjectionMeshCache rebuild its meshes on its next render.
 */
package com.zendetor.client;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "ae2mm", value = Dist.CLIENT)
final class ProjectionResourceEvents {
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new EnergyHubWallAnimation());
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            ProjectionMeshCache.modelsReloaded();
            MysticOccultismPreview.modelsReloaded();
        });
    }
}
