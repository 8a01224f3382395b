// Stand-in for Powah's RenderTypes: Powah's extra render types.
package owmii.powah.lib.client.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class RenderTypes {
    private static final Map<ResourceLocation, RenderType> BLENDED_NO_DEPTH = new ConcurrentHashMap<>();

    /** An entity render type with blending and no depth test, one per texture. */
    public static RenderType entityBlendedNoDept(ResourceLocation texture) {
        // Unlike Powah's, the empty state actions bind no texture and set no blending or depth.
        return BLENDED_NO_DEPTH.computeIfAbsent(texture, key -> new RenderType("powah:entity_blended_no_depth:" + key,
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 256, true, false, () -> {}, () -> {}));
    }
}
