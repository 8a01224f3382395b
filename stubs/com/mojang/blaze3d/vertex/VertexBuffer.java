// Stand-in for com.mojang.blaze3d.vertex.VertexBuffer (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.vertex;

public class VertexBuffer {
    public static class Usage {
    }
}
