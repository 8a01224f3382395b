// Stand-in for net.minecraft.client.color.block.BlockColors (skeleton: members are added from the mod's callers).
package net.minecraft.client.color.block;

public class BlockColors {
}
