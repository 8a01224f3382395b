// Stand-in for net.minecraft.world.level.block.state.properties.BooleanProperty (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
