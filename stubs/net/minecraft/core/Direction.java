// Stand-in for net.minecraft.core.Direction (skeleton: members are added from the mod's callers).
package net.minecraft.core;

public enum Direction {
    ;
}
