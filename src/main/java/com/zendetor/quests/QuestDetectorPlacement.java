/*
 * Gives out placement numbers from one counter kept in overworld saved data, starting at 1 on a
 * fresh world and never decreasing.
 */
package com.zendetor.quests;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved counter that hands out increasing placement numbers.
 */
public final class QuestDetectorPlacement extends SavedData {
    private long sequence;

    private static QuestDetectorPlacement load(CompoundTag tag, HolderLookup.Provider lookup) {
        var data = new QuestDetectorPlacement();
        // A missing or negative stored value is read as 0.
        data.sequence = Math.max(0L, tag.getLong("Sequence"));
        return data;
    }

    public static long next(MinecraftServer server) {
        var data = server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(QuestDetectorPlacement::new, QuestDetectorPlacement::load),
            "ae2mm_quest_detector_placement"
        );
        // The counter stops at Long.MAX_VALUE, so at that point every later call returns the same
        // number.
        if (data.sequence < Long.MAX_VALUE) data.sequence++;
        data.setDirty();
        return data.sequence;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putLong("Sequence", sequence);
        return tag;
    }
}
