// Stand-in for Minecraft's BlockElementFace: one face of a model element (cull side, tint, texture name, uv).
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public record BlockElementFace(Direction cullForDirection, int tintIndex, String texture, BlockFaceUV uv) {
}
