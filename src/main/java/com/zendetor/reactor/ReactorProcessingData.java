/*
 * Stores, in the overworld's saved data, reactor processors keyed by dimension, formation origin
 * and rotation, along with the set of canceled job IDs. engine creates a processor the first time
 * a key is requested, bound to this store. cancel records a job only while some processor still
 * holds it, then notifies every processor. pruneCancellations drops IDs that no processor holds
 * any more. Saving writes only processors that report work, so idle ones disappear on reload and
 * engine recreates them on demand. Loading rebuilds each saved processor under its key and
 * restores the cancellations.
 */
package com.zendetor.reactor;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ReactorProcessingData extends SavedData {
    /**
     * Insertion-ordered map from formation key to processor. Nothing here removes entries; idle
     * ones are only left out of saves.
     */
    private final Map<String, ReactorProcessor> processors = new LinkedHashMap<>();
    private final Set<UUID> canceled = new LinkedHashSet<>();

    public static ReactorProcessingData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ReactorProcessingData::new, ReactorProcessingData::load), "ae2mm_reactor_processing");
    }

    public ReactorProcessor engine(ServerLevel level, ReactorFormation formation) {
        // The key has the form dimension id, packed origin and turns joined by slashes, so two
        // rotations at the same origin get separate processors.
        String key = level.dimension().location() + "/" + formation.origin().asLong() + "/" + formation.quarterTurns();
        return processors.computeIfAbsent(key, ignored -> new ReactorProcessor(this));
    }

    public boolean canceled(UUID job) {
        return canceled.contains(job);
    }

    public void cancel(UUID job) {
        // Only record a cancellation for a job some engine still holds, then notify every engine.
        if (processors.values().stream().anyMatch(processor -> processor.containsJob(job)) && canceled.add(job)) {
            // Both notification and the dirty mark happen only when the ID is newly added, so
            // canceling the same job twice notifies the processors once.
            processors.values().forEach(ReactorProcessor::cancellationChanged);
            this.setDirty();
        }
    }

    public void pruneCancellations() {
        // The data is marked dirty only when at least one ID was actually removed.
        if (canceled.removeIf(job -> processors.values().stream().noneMatch(processor -> processor.containsJob(job)))) {
            this.setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag engines = new ListTag();
        processors.forEach((key, engine) -> {
            if (!engine.hasWork()) {
                return;
            }
            CompoundTag engineTag = engine.save();
            // The map key travels inside each processor's own tag, so load can put the processor
            // back under the same key.
            engineTag.putString("Reactor", key);
            engines.add(engineTag);
        });
        tag.put("Factories", engines);
        ListTag cancellations = new ListTag();
        for (UUID job : canceled) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Job", job);
            cancellations.add(entry);
        }
        tag.put("Canceled", cancellations);
        return tag;
    }

    public static ReactorProcessingData load(CompoundTag tag, HolderLookup.Provider registries) {
        var result = new ReactorProcessingData();
        for (Tag value : tag.getList("Factories", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            // Each processor is bound to the new store before its state is read, in the same way
            // engine creates them.
            ReactorProcessor engine = new ReactorProcessor(result);
            engine.load(entry);
            result.processors.put(entry.getString("Reactor"), engine);
        }
        for (Tag value : tag.getList("Canceled", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            // Entries without a Job UUID are skipped instead of failing the load.
            if (entry.hasUUID("Job")) {
                result.canceled.add(entry.getUUID("Job"));
            }
        }
        return result;
    }
}
