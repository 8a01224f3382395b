// Stand-in for net.minecraft.world.entity.item.ItemEntity (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity.item;

public class ItemEntity {
}
