// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
