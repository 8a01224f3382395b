// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRenderer (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T> {
}
