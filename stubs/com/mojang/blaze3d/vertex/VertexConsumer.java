// Stand-in for com.mojang.blaze3d.vertex.VertexConsumer (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.vertex;

public class VertexConsumer {
}
