// Stand-in for com.mojang.blaze3d.platform.InputConstants (skeleton: members are added from the mod's callers).
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type {
    }
}
