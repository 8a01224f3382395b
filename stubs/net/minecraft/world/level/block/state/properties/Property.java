// Stand-in for net.minecraft.world.level.block.state.properties.Property (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}
