// Stand-in for net.minecraft.world.item.context.BlockPlaceContext (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
