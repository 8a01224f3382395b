// Stand-in for Minecraft's ItemOverrides: the item-model overrides of a baked model (none here).
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();

    protected ItemOverrides() {
    }
}
