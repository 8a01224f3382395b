// Stand-in for NeoForge's RenderTypeGroup: the block and entity render types a model draws with.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public record RenderTypeGroup(RenderType block, RenderType entity) {
    public static final RenderTypeGroup EMPTY = new RenderTypeGroup(null, null);

    public boolean isEmpty() { return block == null; }
}
