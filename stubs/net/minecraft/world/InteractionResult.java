// Stand-in for net.minecraft.world.InteractionResult (skeleton: members are added from the mod's callers).
package net.minecraft.world;

public class InteractionResult {
}
