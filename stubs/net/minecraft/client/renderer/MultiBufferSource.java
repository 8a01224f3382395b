// Stand-in for Minecraft's MultiBufferSource: hands out a vertex buffer per render type; ending a batch drops it (nothing is drawn).
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) { return new BufferSource(buffer); }

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder buffer;
        private final Map<RenderType, BufferBuilder> building = new LinkedHashMap<>();

        protected BufferSource(ByteBufferBuilder buffer) {
            this.buffer = buffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return building.computeIfAbsent(type, key -> new BufferBuilder(buffer, key.mode(), key.format()));
        }

        /**
         * This does nothing here, while Minecraft draws the most recent batch.
         */
        public void endLastBatch() {}

        public void endBatch() {
            for (RenderType type : building.keySet().toArray(RenderType[]::new)) endBatch(type);
        }

        /** Finishes the type's vertices: the mesh is built and let go, as drawing does nothing. */
        public void endBatch(RenderType type) {
            BufferBuilder builder = building.remove(type);
            if (builder != null) {
                var mesh = builder.build();
                if (mesh != null) mesh.close();
            }
        }
    }
}
