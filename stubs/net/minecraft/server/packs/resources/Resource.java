// Stand-in for net.minecraft.server.packs.resources.Resource (skeleton: members are added from the mod's callers).
package net.minecraft.server.packs.resources;

public class Resource {
}
