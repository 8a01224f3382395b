// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
