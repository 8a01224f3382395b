// Stand-in for net.minecraft.world.inventory.SimpleContainerData (skeleton: members are added from the mod's callers).
package net.minecraft.world.inventory;

public class SimpleContainerData {
}
