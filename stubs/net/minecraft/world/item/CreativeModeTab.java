// Stand-in for net.minecraft.world.item.CreativeModeTab (skeleton: members are added from the mod's callers).
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Builder {
    }
}
