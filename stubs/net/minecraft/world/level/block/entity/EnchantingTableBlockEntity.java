// Stand-in for net.minecraft.world.level.block.entity.EnchantingTableBlockEntity (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.block.entity;

public class EnchantingTableBlockEntity {
}
