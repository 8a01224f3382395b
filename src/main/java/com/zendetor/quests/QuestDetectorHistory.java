/*
 * Keeps, in overworld saved data, the best proof each team has shown for each task, and for each
 * order UUID a snapshot of the proofs submitted with it until finish hands that snapshot back and
 * drops it. Each change that alters either map calls setDirty so it gets saved. save and load use
 * one entry layout for both maps through the shared read and write helpers.
 */
package com.zendetor.quests;

import appeng.api.stacks.AEItemKey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongPredicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved proofs witnessed per team task, and the proofs submitted with each
 * pending order until it finishes.
 */
final class QuestDetectorHistory extends SavedData {
    record TaskKey(UUID team, long task) {
    }

    record Proof(AEItemKey item, long amount) {
    }

    /**
     * One entry per team and task, always holding the largest amount recorded for that key.
     */
    private final Map<TaskKey, Proof> witnessed = new HashMap<>();
    /**
     * Per order, an immutable snapshot of the proofs submitted with it, kept until finish is
     * called.
     */
    private final Map<UUID, Map<TaskKey, Proof>> orders = new HashMap<>();

    static QuestDetectorHistory get(MinecraftServer server) {
        // Fetched from, or first created in, the overworld's data storage under a fixed name, so
        // every dimension shares one history.
        return server.overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(QuestDetectorHistory::new, QuestDetectorHistory::load),
            "ae2mm_quest_detector_history"
        );
    }

    Proof get(TaskKey key) {
        return witnessed.get(key);
    }

    void record(TaskKey key, Proof proof) {
        var existing = witnessed.get(key);
        // Only a strictly larger amount replaces a proof: with 5 stored, a new 5 is ignored and a
        // new 7 replaces it.
        if (existing != null && existing.amount() >= proof.amount()) return;
        witnessed.put(key, proof);
        setDirty();
    }

    void forget(TaskKey key) {
        if (witnessed.remove(key) != null) setDirty();
    }

    void prune(UUID team, LongPredicate valid) {
        // Drops this team's tasks that the predicate rejects, leaving other teams' entries alone.
        if (witnessed.keySet().removeIf(key -> key.team().equals(team) && !valid.test(key.task()))) setDirty();
    }

    void submit(UUID order, Map<TaskKey, Proof> proofs) {
        // Empty proof sets are not stored, and an order already present keeps its first snapshot;
        // later submits for it are ignored.
        if (!proofs.isEmpty() && orders.putIfAbsent(order, Map.copyOf(proofs)) == null) setDirty();
    }

    Map<TaskKey, Proof> finish(UUID order) {
        var proofs = orders.remove(order);
        // An unknown or already finished order yields an empty map and leaves the data unchanged.
        if (proofs == null) return Map.of();
        setDirty();
        return proofs;
    }

    private static void read(ListTag list, HolderLookup.Provider lookup, Map<TaskKey, Proof> target) {
        for (int i = 0; i < list.size(); i++) {
            var tag = list.getCompound(i);
            // Entries with no team UUID or a non-positive amount are skipped, as are items that
            // cannot be resolved.
            if (!tag.hasUUID("Team") || tag.getLong("Amount") <= 0L) continue;
            var item = AEItemKey.fromTag(lookup, tag.getCompound("Item"));
            if (item != null) target.put(new TaskKey(tag.getUUID("Team"), tag.getLong("Task")),
                                         new Proof(item, tag.getLong("Amount")));
        }
    }

    private static ListTag write(Map<TaskKey, Proof> source, HolderLookup.Provider lookup) {
        var list = new ListTag();
        source.forEach((key, proof) -> {
            var tag = new CompoundTag();
            tag.putUUID("Team", key.team());
            tag.putLong("Task", key.task());
            tag.put("Item", proof.item().toTag(lookup));
            tag.putLong("Amount", proof.amount());
            list.add(tag);
        });
        return list;
    }

    private static QuestDetectorHistory load(CompoundTag tag, HolderLookup.Provider lookup) {
        var history = new QuestDetectorHistory();
        read(tag.getList("Witnessed", Tag.TAG_COMPOUND), lookup, history.witnessed);
        var orders = tag.getList("Orders", Tag.TAG_COMPOUND);
        for (int i = 0; i < orders.size(); i++) {
            var entry = orders.getCompound(i);
            if (!entry.hasUUID("Order")) continue;
            var proofs = new HashMap<TaskKey, Proof>();
            read(entry.getList("Proofs", Tag.TAG_COMPOUND), lookup, proofs);
            // Orders whose proofs all failed to load are dropped rather than kept empty.
            if (!proofs.isEmpty()) history.orders.put(entry.getUUID("Order"), proofs);
        }
        return history;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.put("Witnessed", write(witnessed, lookup));
        var list = new ListTag();
        orders.forEach((id, proofs) -> {
            var entry = new CompoundTag();
            entry.putUUID("Order", id);
            entry.put("Proofs", write(proofs, lookup));
            list.add(entry);
        });
        tag.put("Orders", list);
        return tag;
    }
}
