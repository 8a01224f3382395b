// Stand-in for net.minecraft.server.ReloadableServerRegistries (skeleton: members are added from the mod's callers).
package net.minecraft.server;

public class ReloadableServerRegistries {
    public static class Holder {
    }
}
