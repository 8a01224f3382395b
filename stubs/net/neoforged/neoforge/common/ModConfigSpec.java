// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class BooleanValue {
    }
}
