// Stand-in for Minecraft's ItemTransforms: how a model is posed in each item display context (identity here).
package net.minecraft.client.renderer.block.model;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms();

    protected ItemTransforms() {
    }
}
