/*
 * Keeps one TowerProcessor per tower controller inside a single saved-data record in the
 * overworld's data storage, so queued jobs survive restarts. Processors share this object to check
 * and record canceled job ids and to mark the record dirty. A canceled id is kept only while some
 * processor still holds that job, and it is pruned once none does. Saving writes only processors
 * that have jobs, so idle towers are dropped on reload.
 */
package com.zendetor.tower;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-wide saved jobs and cancellations for every tower processor. */
public final class TowerOrders extends SavedData {
    /**
     * Insertion-ordered map from keys made of the dimension location, a slash and the packed
     * controller position; the same key is saved as each tower's Position.
     */
    private final Map<String, TowerProcessor> towers = new LinkedHashMap<>();
    private final Set<UUID> canceled = new HashSet<>();

    public static TowerOrders get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(TowerOrders::new, TowerOrders::load),
                "ae2mm_immersive_tower_orders");
    }

    /**
     * Creates an empty processor the first time a controller is looked up.
     */
    public TowerProcessor at(ServerLevel level, BlockPos controller) {
        return towers.computeIfAbsent(level.dimension().location() + "/" + controller.asLong(),
                ignored -> new TowerProcessor(this));
    }

    public boolean canceled(UUID id) {
        return canceled.contains(id);
    }

    public void cancel(UUID id) {
        // Ignores ids that no tower holds, and marks dirty only when the id is newly added, so
        // repeated cancels cause no extra save.
        if (towers.values().stream().anyMatch(tower -> tower.contains(id)) && canceled.add(id)) setDirty();
    }

    void prune() {
        // Drops cancellations whose job has left every tower, so the set stays bounded by live
        // jobs.
        if (canceled.removeIf(id -> towers.values().stream().noneMatch(tower -> tower.contains(id)))) setDirty();
    }

    static TowerOrders load(CompoundTag root, HolderLookup.Provider registries) {
        var orders = new TowerOrders();
        for (Tag value : root.getList("Towers", Tag.TAG_COMPOUND)) {
            if (value instanceof CompoundTag data) {
                TowerProcessor tower = new TowerProcessor(orders);
                tower.load(data);
                orders.towers.put(data.getString("Position"), tower);
            }
        }
        for (Tag value : root.getList("Canceled", Tag.TAG_COMPOUND)) {
            if (value instanceof CompoundTag data && data.hasUUID("Job")) {
                orders.canceled.add(data.getUUID("Job"));
            }
        }
        return orders;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        var towerList = new ListTag();
        towers.forEach((position, tower) -> {
            // Idle processors are not written, so after reload at() recreates them empty.
            if (tower.hasWork()) {
                CompoundTag data = tower.save();
                data.putString("Position", position);
                towerList.add(data);
            }
        });
        root.put("Towers", towerList);
        var cancellations = new ListTag();
        canceled.forEach(id -> {
            CompoundTag data = new CompoundTag();
            data.putUUID("Job", id);
            cancellations.add(data);
        });
        root.put("Canceled", cancellations);
        return root;
    }
}
