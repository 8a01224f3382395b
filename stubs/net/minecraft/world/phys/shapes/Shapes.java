// Stand-in for net.minecraft.world.phys.shapes.Shapes (skeleton: members are added from the mod's callers).
package net.minecraft.world.phys.shapes;

public class Shapes {
}
