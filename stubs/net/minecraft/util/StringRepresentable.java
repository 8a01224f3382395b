// Stand-in for net.minecraft.util.StringRepresentable (skeleton: members are added from the mod's callers).
package net.minecraft.util;

public interface StringRepresentable {
}
