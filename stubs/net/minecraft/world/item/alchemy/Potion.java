// Stand-in for Minecraft's Potion: a named potion kind, kept in the potion registry.
package net.minecraft.world.item.alchemy;

/**
 * Carries no effects, unlike Minecraft's Potion.
 */
public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Potion[" + name + "]";
    }
}
