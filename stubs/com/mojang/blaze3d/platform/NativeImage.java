// Stand-in for com.mojang.blaze3d.platform.NativeImage (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.platform;

public class NativeImage {
}
