// Stand-in for net.minecraft.client.resources.model.BlockModelRotation (skeleton: members are added from the mod's callers).
package net.minecraft.client.resources.model;

public class BlockModelRotation {
}
