// Stand-in for Minecraft's SoundInstance: a sound playing (or to be played) somewhere.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    boolean isLooping();
}
