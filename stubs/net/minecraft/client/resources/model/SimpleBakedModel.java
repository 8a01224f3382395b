// Stand-in for Minecraft's SimpleBakedModel: a baked model holding fixed culled and unculled quads.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeGroup;

public class SimpleBakedModel implements BakedModel {
    protected final List<BakedQuad> unculledFaces;
    protected final Map<Direction, List<BakedQuad>> culledFaces;
    protected final TextureAtlasSprite particleIcon;
    protected final RenderTypeGroup renderTypes;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces,
            TextureAtlasSprite particleIcon, RenderTypeGroup renderTypes) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.particleIcon = particleIcon;
        this.renderTypes = renderTypes;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    public static class Builder {
        private final List<BakedQuad> unculledFaces = new ArrayList<>();
        private final Map<Direction, List<BakedQuad>> culledFaces = new EnumMap<>(Direction.class);
        private TextureAtlasSprite particleIcon;

        /**
         * This stub ignores all five arguments, while Minecraft's builder keeps them for the model
         * it builds.
         */
        public Builder(boolean hasAmbientOcclusion, boolean usesBlockLight, boolean isGui3d, ItemTransforms transforms,
                ItemOverrides overrides) {
            for (Direction direction : Direction.values()) culledFaces.put(direction, new ArrayList<>());
        }

        /**
         * This stub's builder has no addUnculledFace, unlike Minecraft's, so a built model's
         * unculled list is always empty.
         */
        public Builder addCulledFace(Direction side, BakedQuad quad) {
            culledFaces.get(side).add(quad);
            return this;
        }

        public Builder particle(TextureAtlasSprite sprite) {
            particleIcon = sprite;
            return this;
        }

        public BakedModel build(RenderTypeGroup renderTypes) {
            if (particleIcon == null) throw new RuntimeException("Missing particle!");
            Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
            culledFaces.forEach((side, quads) -> culled.put(side, List.copyOf(quads)));
            return new SimpleBakedModel(List.copyOf(unculledFaces), culled, particleIcon, renderTypes);
        }
    }
}
