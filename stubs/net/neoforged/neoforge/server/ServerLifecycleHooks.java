// Stand-in for NeoForge's ServerLifecycleHooks: knows the running server, which the host sets when it starts one.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null when none is running. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host hook: the server that is now running (null once it stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        // NeoForge has no public setter for this; it records the server itself as the server
        // starts.
        currentServer = server;
    }
}
