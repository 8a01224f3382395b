// Stand-in for Minecraft's BakedModel: the quads of a model per side (null side: the unculled ones).
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.IBakedModelExtension;

/**
 * Only getQuads is declared here, unlike Minecraft's BakedModel, which also declares the particle
 * icon, transforms and overrides.
 */
public interface BakedModel extends IBakedModelExtension {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);
}
