// Stand-in for net.minecraft.world.item.DyeColor (skeleton: members are added from the mod's callers).
package net.minecraft.world.item;

public enum DyeColor {
    ;
}
