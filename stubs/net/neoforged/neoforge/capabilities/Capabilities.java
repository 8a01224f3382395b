// Stand-in for net.neoforged.neoforge.capabilities.Capabilities (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.capabilities;

public class Capabilities {
    public static class EnergyStorage {
    }
    public static class FluidHandler {
    }
    public static class ItemHandler {
    }
}
