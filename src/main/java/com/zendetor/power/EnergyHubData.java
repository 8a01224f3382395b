/*
 * Keeps the state of an energy hub as saved data in the overworld's data storage, either under one
 * shared key or under a key per player. A record is claimed by a single hub position, and only
 * that position owns it until it is released. It holds the stored energy, an overflow pool for
 * energy that did not fit and the Dyson swarm state. `migrateLegacy` moves the shared record's
 * contents into a per-player record.
 */
package com.zendetor.power;

import java.util.UUID;
import java.util.function.LongUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class EnergyHubData extends SavedData {
    public static final long CAPACITY = 256_000_000L;
    /**
     * Used as the clamp when a loaded tag lacks the "VariableCapacity" flag.
     */
    private static final long LEGACY_CAPACITY = 256_000_000L;
    private static final Factory<EnergyHubData> FACTORY = new Factory<>(EnergyHubData::new, EnergyHubData::load);

    private GlobalPos owner;
    private long stored;
    private long overflow;
    /**
     * Set while `push` runs its callback; `extract` and `push` return 0 meanwhile, so the callback
     * cannot draw on this store again.
     */
    private boolean transferring;
    private final EnergyHubDyson dyson = new EnergyHubDyson();

    public static EnergyHubData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, "ae2mm_energy_hub");
    }

    public static EnergyHubData get(ServerLevel level, UUID player) {
        // The player's UUID is appended to the shared key, so each player gets a separate file.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, "ae2mm_energy_hub_" + player);
    }

    /**
     * Runs only when the shared record is owned by this position and this record is vacant or
     * already owns it. Stored energy is moved up to `EnergyHubUpgrades.MAX_CAPACITY`, and the rest
     * goes to overflow together with the old overflow. The Dyson state is copied, then the shared
     * record is emptied and released.
     */
    public void migrateLegacy(ServerLevel level, BlockPos pos) {
        var legacy = get(level);
        if (!legacy.owns(level, pos) || !vacant() && !owns(level, pos)) return;
        if (vacant()) owner = legacy.owner;
        long accepted = storeGenerated(legacy.stored, EnergyHubUpgrades.MAX_CAPACITY);
        keepOverflow(legacy.stored - accepted);
        keepOverflow(legacy.overflow);
        dyson.load(legacy.dyson.save());
        legacy.overflow = legacy.stored = 0;
        legacy.dyson.load(new CompoundTag());
        legacy.release(level, pos);
        setDirty();
    }

    public boolean vacant() {
        return owner == null;
    }

    public boolean owns(ServerLevel level, BlockPos pos) {
        return GlobalPos.of(level.dimension(), pos).equals(owner);
    }

    public boolean claim(ServerLevel level, BlockPos pos) {
        // A second claim by the owning position succeeds, and a claim by any other position fails.
        if (!vacant()) return owns(level, pos);
        owner = GlobalPos.of(level.dimension(), pos.immutable());
        setDirty();
        return true;
    }

    public void release(ServerLevel level, BlockPos pos) {
        if (!owns(level, pos)) return;
        owner = null;
        setDirty();
    }

    public long stored() {
        return stored;
    }

    public EnergyHubDyson dyson() {
        return dyson;
    }

    /**
     * Non-positive amounts are ignored, and the sum saturates at `Long.MAX_VALUE` instead of
     * wrapping.
     */
    public void keepOverflow(long amount) {
        if (amount <= 0) return;
        overflow += Math.min(amount, Long.MAX_VALUE - overflow);
        setDirty();
    }

    /**
     * For example, with capacity 100, 90 stored and 30 in overflow, 10 is moved, 20 remains and
     * the result is false.
     */
    public boolean recoverOverflow(long capacity) {
        long accepted = storeGenerated(overflow, capacity);
        if (accepted > 0) overflow -= accepted;
        return overflow == 0;
    }

    public long storeGenerated(long amount, long capacity) {
        // Negative amounts, or stored energy already at or above capacity, accept 0.
        long accepted = Math.min(Math.max(0, amount), Math.max(0, capacity - stored));
        if (accepted > 0) {
            stored += accepted;
            setDirty();
        }
        return accepted;
    }

    /**
     * With `simulate`, reports what would be taken without changing the store.
     */
    public long extract(long amount, boolean simulate) {
        if (transferring || amount <= 0) return 0;
        long accepted = Math.min(stored, amount);
        if (!simulate && accepted != 0) {
            stored -= accepted;
            setDirty();
        }
        return accepted;
    }

    /**
     * The callback is offered the whole store and returns the amount it took, which is clamped to
     * 0 through `stored`. The `finally` clears the guard even if the callback throws.
     */
    public long push(LongUnaryOperator insert) {
        if (transferring || stored <= 0) return 0;
        transferring = true;
        try {
            long sent = Math.clamp(insert.applyAsLong(stored), 0, stored);
            if (sent > 0) {
                stored -= sent;
                setDirty();
            }
            return sent;
        } finally {
            transferring = false;
        }
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // The owner is written only when set, and `load` restores it only when both keys are
        // present and valid.
        if (owner != null) {
            tag.putString("Dimension", owner.dimension().location().toString());
            tag.putLong("Position", owner.pos().asLong());
        }
        tag.putLong("StoredFE", stored);
        if (overflow > 0) tag.putLong("OverflowFE", overflow);
        // Marks the tag so that `load` clamps the stored amount with the variable maximum rather
        // than the legacy cap.
        tag.putBoolean("VariableCapacity", true);
        tag.put("Dyson", dyson.save());
        return tag;
    }

    public static EnergyHubData load(CompoundTag tag, HolderLookup.Provider registries) {
        var state = new EnergyHubData();
        var dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        if (dimension != null && tag.contains("Position", Tag.TAG_LONG))
            state.owner = GlobalPos.of(ResourceKey.create(Registries.DIMENSION, dimension), BlockPos.of(tag.getLong("Position")));
        // Stored energy is clamped into range, and a negative overflow is read as 0.
        state.stored = Math.clamp(tag.getLong("StoredFE"), 0,
                tag.getBoolean("VariableCapacity") ? EnergyHubUpgrades.MAX_CAPACITY : LEGACY_CAPACITY);
        state.overflow = Math.max(0, tag.getLong("OverflowFE"));
        state.dyson.load(tag.getCompound("Dyson"));
        return state;
    }
}
