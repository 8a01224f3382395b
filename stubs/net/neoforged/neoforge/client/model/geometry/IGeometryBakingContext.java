// Stand-in for NeoForge's IGeometryBakingContext: what a model JSON gives the geometry while it bakes (textures, flags).
package net.neoforged.neoforge.client.model.geometry;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.RenderTypeGroup;

public interface IGeometryBakingContext {
    Material getMaterial(String name);

    boolean useAmbientOcclusion();

    boolean useBlockLight();

    boolean isGui3d();

    ItemTransforms getTransforms();

    ResourceLocation getRenderTypeHint();

    RenderTypeGroup getRenderType(ResourceLocation name);
}
