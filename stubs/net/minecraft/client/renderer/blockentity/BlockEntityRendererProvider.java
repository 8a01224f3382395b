// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
    public static class Context {
    }
}
