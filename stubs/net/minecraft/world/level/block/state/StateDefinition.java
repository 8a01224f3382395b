// Stand-in for net.minecraft.world.level.block.state.StateDefinition (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
