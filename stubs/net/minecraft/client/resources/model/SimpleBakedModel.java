// Stand-in for net.minecraft.client.resources.model.SimpleBakedModel (skeleton: members are added from the mod's callers).
package net.minecraft.client.resources.model;

public class SimpleBakedModel {
}
