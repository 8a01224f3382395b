// Stand-in for net.neoforged.neoforge.server.ServerLifecycleHooks (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
