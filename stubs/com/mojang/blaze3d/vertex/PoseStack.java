// Stand-in for com.mojang.blaze3d.vertex.PoseStack (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
