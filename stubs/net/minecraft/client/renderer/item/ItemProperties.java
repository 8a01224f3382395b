// Stand-in for net.minecraft.client.renderer.item.ItemProperties (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
