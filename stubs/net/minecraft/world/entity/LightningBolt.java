// Stand-in for net.minecraft.world.entity.LightningBolt (skeleton: members are added from the mod's callers).
package net.minecraft.world.entity;

public class LightningBolt {
}
