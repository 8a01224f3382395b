// Stand-in for com.mojang.blaze3d.platform.GlStateManager (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
