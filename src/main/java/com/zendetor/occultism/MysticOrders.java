/*
 * Per-server saved record of outstanding jobs keyed by UUID. Each job stores a count of accepts
 * not yet finished and may be flagged as canceled. It lives in the overworld's data storage under
 * ae2mm_mystic_orders, so every level shares one instance. accept raises a job's count. finish
 * lowers it and forgets the job and its cancel flag once the count is spent. cancel flags only
 * jobs that are still outstanding. Every change goes through setDirty so the data is written on
 * the next save.
 */
package com.zendetor.occultism;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class MysticOrders extends SavedData {
    /**
     * Each stored count is at least 1, because finish removes a job instead of storing zero and
     * load drops non-positive counts.
     */
    private final Map<UUID, Integer> outstanding = new HashMap<>();
    /**
     * Only ever holds keys of outstanding: cancel adds only outstanding jobs, and finish clears
     * the flag when a job leaves the map.
     */
    private final Set<UUID> canceled = new HashSet<>();

    public static MysticOrders get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MysticOrders::new, MysticOrders::load), "ae2mm_mystic_orders");
    }

    void accept(UUID job) {
        // Example: two accepts for one new job leave its count at 2.
        this.outstanding.merge(job, 1, Integer::sum);
        setDirty();
    }

    void finish(UUID job) {
        // Returning null from computeIfPresent removes the entry. A count of 2 becomes 1, a count
        // of 1 removes the job, and an unknown job is left alone.
        this.outstanding.computeIfPresent(job, (id, count) -> count > 1 ? count - 1 : null);
        if (!this.outstanding.containsKey(job)) {
            this.canceled.remove(job);
        }
        setDirty();
    }

    boolean canceled(UUID job) {
        return this.canceled.contains(job);
    }

    public void cancel(UUID job) {
        // add returns false for a job already canceled, so a repeated cancel does not mark the
        // data dirty.
        if (this.outstanding.containsKey(job) && this.canceled.add(job)) {
            setDirty();
        }
    }

    private static MysticOrders load(CompoundTag tag, HolderLookup.Provider registries) {
        var orders = new MysticOrders();
        for (var value : tag.getList("Orders", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            // Entries missing a UUID or with a count of zero or less are dropped. A missing
            // Canceled key reads as false.
            if (entry.hasUUID("Job") && entry.getInt("Count") > 0) {
                var job = entry.getUUID("Job");
                orders.outstanding.put(job, entry.getInt("Count"));
                if (entry.getBoolean("Canceled")) {
                    orders.canceled.add(job);
                }
            }
        }
        return orders;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var entries = new ListTag();
        // The canceled flag is written inside each job's entry rather than as a separate list.
        // This is why load restores only flags for jobs it also restores.
        this.outstanding.forEach((job, count) -> {
            var entry = new CompoundTag();
            entry.putUUID("Job", job);
            entry.putInt("Count", count);
            entry.putBoolean("Canceled", this.canceled.contains(job));
            entries.add(entry);
        });
        tag.put("Orders", entries);
        return tag;
    }
}
