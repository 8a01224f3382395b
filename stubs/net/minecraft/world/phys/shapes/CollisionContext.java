// Stand-in for Minecraft's CollisionContext: who a shape is computed for (here always nobody in particular).
package net.minecraft.world.phys.shapes;

public final class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    private CollisionContext() {}

    public static CollisionContext empty() { return EMPTY; }
}
