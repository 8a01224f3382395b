// Stand-in for net.minecraft.client.renderer.MultiBufferSource (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer;

public class MultiBufferSource {
    public static class BufferSource {
    }
}
