// Stand-in for net.minecraft.client.model.geom.ModelPart (skeleton: members are added from the mod's callers).
package net.minecraft.client.model.geom;

public class ModelPart {
}
