// Stand-in for net.minecraft.Util (skeleton: members are added from the mod's callers).
package net.minecraft;

public class Util {
}
