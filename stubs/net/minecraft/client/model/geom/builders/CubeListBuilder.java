// Stand-in for net.minecraft.client.model.geom.builders.CubeListBuilder (skeleton: members are added from the mod's callers).
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
