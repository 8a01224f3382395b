// Stand-in for net.minecraft.sounds.SoundSource (skeleton: members are added from the mod's callers).
package net.minecraft.sounds;

public class SoundSource {
}
