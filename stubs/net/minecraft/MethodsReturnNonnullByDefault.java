// Stand-in for net.minecraft.MethodsReturnNonnullByDefault (skeleton: members are added from the mod's callers).
package net.minecraft;

public @interface MethodsReturnNonnullByDefault {
}
