// Stand-in for net.minecraft.world.level.block.LightningRodBlock (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block;

public class LightningRodBlock {
}
