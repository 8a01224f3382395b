// Stand-in for net.neoforged.neoforge.network.handling.IPayloadContext (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.network.handling;

public class IPayloadContext {
}
