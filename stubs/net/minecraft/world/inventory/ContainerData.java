// Stand-in for net.minecraft.world.inventory.ContainerData (skeleton: members are added from the mod's callers).
package net.minecraft.world.inventory;

public class ContainerData {
}
