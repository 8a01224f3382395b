// Stand-in for net.minecraft.client.renderer.entity.ItemRenderer (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
