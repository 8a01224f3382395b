// Stand-in for net.minecraft.world.item.component.CustomData (skeleton: members are added from the mod's callers).
package net.minecraft.world.item.component;

public class CustomData {
}
