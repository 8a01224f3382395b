// Stand-in for net.minecraft.sounds.SoundEvent (skeleton: members are added from the mod's callers).
package net.minecraft.sounds;

public class SoundEvent {
}
