// Stand-in for net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (skeleton: members are added from the mod's callers).
package net.minecraft.client.resources.sounds;

public class AbstractTickableSoundInstance {
}
