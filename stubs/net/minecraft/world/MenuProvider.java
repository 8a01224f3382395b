// Stand-in for net.minecraft.world.MenuProvider (skeleton: members are added from the mod's callers).
package net.minecraft.world;

public interface MenuProvider {
}
