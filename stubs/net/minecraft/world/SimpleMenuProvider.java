// Stand-in for net.minecraft.world.SimpleMenuProvider (skeleton: members are added from the mod's callers).
package net.minecraft.world;

public class SimpleMenuProvider {
}
