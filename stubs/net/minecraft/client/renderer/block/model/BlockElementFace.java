// Stand-in for net.minecraft.client.renderer.block.model.BlockElementFace (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.block.model;

public class BlockElementFace {
}
