// Stand-in for net.neoforged.neoforge.client.RenderTypeGroup (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client;

public class RenderTypeGroup {
}
