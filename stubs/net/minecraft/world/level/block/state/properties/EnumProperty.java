// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T> {
}
