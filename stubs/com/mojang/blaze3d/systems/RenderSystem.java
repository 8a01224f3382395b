// Stand-in for com.mojang.blaze3d.systems.RenderSystem (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
