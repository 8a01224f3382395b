/*
 * Plays a looping bee buzz at a machine while its display kind is BEE, effects are enabled, and
 * the player is within 16 blocks. update starts a new sound only when the machine has none active.
 * tick stops the sound as soon as any of those conditions fails, or once the machine is removed or
 * unloaded. SOUNDS has weak keys and each sound holds its machine weakly, so neither keeps a block
 * entity alive.
 */
package com.zendetor.client;

import com.zendetor.WorldInteractionBlockEntity;
import com.zendetor.world.WorldRecipes;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

final class WorldMachineBeeSound extends AbstractTickableSoundInstance {
    private static final WeakHashMap<WorldInteractionBlockEntity, WorldMachineBeeSound> SOUNDS
            = new WeakHashMap<>();

    private final WeakReference<WorldInteractionBlockEntity> machineRef;

    private WorldMachineBeeSound(WorldInteractionBlockEntity machine) {
        super(SoundEvents.BEE_LOOP, SoundSource.BLOCKS, RandomSource.create());
        machineRef = new WeakReference<>(machine);
        looping = true;
        // Positioned at the block's centre.
        volume = 0.65F;
        var position = machine.getBlockPos();
        x = position.getX() + 0.5D;
        y = position.getY() + 0.5D;
        z = position.getZ() + 0.5D;
    }

    static void update(WorldInteractionBlockEntity machine) {
        if (machine.effectsDisabled() || machine.displayKind() != WorldRecipes.Kind.BEE) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.player == null
                || minecraft.player.distanceToSqr(machine.getBlockPos().getCenter()) > 16D * 16D) {
            return;
        }

        var manager = minecraft.getSoundManager();
        var existing = SOUNDS.get(machine);
        // Prevents stacking a second loop while one is still playing.
        if (existing != null && manager.isActive(existing)) {
            return;
        }

        var sound = new WorldMachineBeeSound(machine);
        SOUNDS.put(machine, sound);
        manager.play(sound);
    }

    @Override
    public void tick() {
        var minecraft = Minecraft.getInstance();
        var machine = machineRef.get();
        if (machine == null
                || machine.isRemoved()
                || machine.getLevel() != minecraft.level
                || machine.effectsDisabled()
                || machine.displayKind() != WorldRecipes.Kind.BEE
                || minecraft.player == null
                || minecraft.player.distanceToSqr(machine.getBlockPos().getCenter()) > 16D * 16D) {
            // remove(key, value) drops the entry only if it still maps to this sound, so a newer
            // sound for the same machine is kept.
            SOUNDS.remove(machine, this);
            stop();
        }
    }
}
