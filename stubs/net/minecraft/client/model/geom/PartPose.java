// Stand-in for net.minecraft.client.model.geom.PartPose (skeleton: members are added from the mod's callers).
package net.minecraft.client.model.geom;

public class PartPose {
}
