// Stand-in for Minecraft's RenderType: a named way of drawing (vertex format, mode); one instance per name and texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final Runnable setupState;
    private final Runnable clearState;

    /**
     * The affectsCrumbling and sortOnUpload flags are dropped here, while Minecraft keeps them on
     * the type.
     */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
            boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    private static RenderType of(String name, VertexFormat format, VertexFormat.Mode mode) {
        // Every type made here gets a buffer size of 1536 and render states that do nothing,
        // whereas Minecraft sets its own size and GL state for each type.
        return TYPES.computeIfAbsent(name, key -> new RenderType(key, format, mode, 1536, false, false, () -> {}, () -> {}));
    }

    public static RenderType solid() { return of("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS); }

    public static RenderType translucent() { return of("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS); }

    public static RenderType lines() { return of("lines", DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES); }

    public static RenderType debugQuads() { return of("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS); }

    public static RenderType dragonRays() { return of("dragon_rays", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull:" + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent:" + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return of("entity_translucent_emissive:" + texture, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return of("beacon_beam:" + texture + ":" + translucent, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS);
    }

    public void setupRenderState() { setupState.run(); }

    public void clearRenderState() { clearState.run(); }

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    @Override
    public String toString() { return "RenderType[" + name + "]"; }
}
