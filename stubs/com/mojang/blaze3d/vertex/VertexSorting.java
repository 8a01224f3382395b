// Stand-in for com.mojang.blaze3d.vertex.VertexSorting (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
