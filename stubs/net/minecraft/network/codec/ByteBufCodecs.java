// Stand-in for net.minecraft.network.codec.ByteBufCodecs (skeleton: members are added from the mod's callers).
package net.minecraft.network.codec;

public class ByteBufCodecs {
}
