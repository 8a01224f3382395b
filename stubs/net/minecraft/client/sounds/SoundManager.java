// Stand-in for Minecraft's SoundManager: keeps the playing sounds (nothing is heard) and ticks the tickable ones.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.isStopped()) return;
        if (!playing.contains(sound)) playing.add(sound);
    }

    public boolean isActive(SoundInstance sound) { return playing.contains(sound); }

    /** Stand-in only: the sounds playing now. */
    public List<SoundInstance> playing() { return List.copyOf(playing); }

    public void stop(SoundInstance sound) { playing.remove(sound); }

    /** One client tick: tickable sounds tick and leave once stopped; a sound that neither ticks nor loops has finished. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) playing.remove(sound);
            } else if (!sound.isLooping()) {
                // A sound that neither ticks nor loops ends on the first unpaused tick here; in
                // Minecraft it plays until its audio has finished.
                playing.remove(sound);
            }
        }
    }
}
