/*
 * Persists per-owner point balances, one long for each gene bank trait index. Each owner's data
 * lives in the overworld's data storage under a key built from the owner's UUID. It is marked
 * dirty on every change and saved as a single long array.
 */
package com.zendetor.genebank;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class GeneBankData extends SavedData {
	private static final SavedData.Factory<GeneBankData> FACTORY =
		new SavedData.Factory<>(GeneBankData::new, GeneBankData::load);
	/**
	 * Indexed by trait ordinal and sized by GeneBankTraits.COUNT.
	 */
	private final long[] points = new long[GeneBankTraits.COUNT];

	public static GeneBankData get(ServerLevel level, UUID owner) {
		// Always uses the overworld storage, so the same owner sees one balance from any
		// dimension.
		return level.getServer().overworld().getDataStorage()
			.computeIfAbsent(FACTORY, "ae2mm_gene_bank_" + owner);
	}

	public long points(int trait) {
		return points[trait];
	}

	public void add(int trait, long amount) {
		// Saturates instead of overflowing: with a balance of Long.MAX_VALUE - 5, adding 10 adds
		// only 5.
		points[trait] += Math.min(amount, Long.MAX_VALUE - points[trait]);
		setDirty();
	}

	public void spend(int trait, long amount) {
		points[trait] -= amount;
		setDirty();
	}

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
		tag.putLongArray("Points", points);
		return tag;
	}

	public static GeneBankData load(CompoundTag tag, HolderLookup.Provider lookup) {
		GeneBankData data = new GeneBankData();
		long[] saved = tag.getLongArray("Points");
		// Arrays of a different length are tolerated: extra saved entries are dropped, missing
		// ones stay 0, and negative values load as 0.
		for (int i = 0; i < Math.min(saved.length, data.points.length); i++) {
			data.points[i] = Math.max(0, saved[i]);
		}
		return data;
	}
}
