// Stand-in for net.minecraft.util.Mth (skeleton: members are added from the mod's callers).
package net.minecraft.util;

public class Mth {
}
