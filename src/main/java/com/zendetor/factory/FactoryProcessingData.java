/*
 * Keeps one FactoryProcessor per formed factory, together with a set of canceled job ids, as world
 * saved data held in the overworld's data storage. get loads or creates that data. engine looks up
 * or creates a processor keyed by dimension, packed origin position and rotation, and hands it
 * this data as its owner. cancel records only jobs that some processor reports containing, and
 * pruneCancellations later drops ids that no processor contains any longer.
 */
package com.zendetor.factory;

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

public final class FactoryProcessingData extends SavedData {
	private final Map<String, FactoryProcessor> factories = new LinkedHashMap<>();
	private final Set<UUID> canceled = new LinkedHashSet<>();

	public static FactoryProcessingData get(MinecraftServer server) {
		return server.overworld().getDataStorage().computeIfAbsent(new Factory<>(FactoryProcessingData::new, FactoryProcessingData::load), "ae2mm_factory_processing");
	}

	public FactoryProcessor engine(ServerLevel level, FactoryFormation formation) {
		// The same origin placed at different quarter turns gets its own processor, for example
		// ".../1" and ".../3" as separate map entries.
		String key = level.dimension().location() + "/" + formation.origin().asLong() + "/" + formation.quarterTurns();
		// LinkedHashMap keeps creation order, so save writes processors in the order they were
		// first requested.
		return factories.computeIfAbsent(key, ignored -> new FactoryProcessor(this));
	}

	public boolean canceled(UUID job) {
		return canceled.contains(job);
	}

	public void cancel(UUID job) {
		// Because of short-circuiting, unknown jobs are never recorded. Since add returns false
		// for a duplicate, canceling the same job twice does not notify processors or mark the
		// data dirty again.
		if (factories.values().stream().anyMatch(factory -> factory.containsJob(job)) && canceled.add(job)) {
			// Every processor is told, not just the ones holding the job.
			factories.values().forEach(FactoryProcessor::cancellationChanged);
			setDirty();
		}
	}

	public void pruneCancellations() {
		if (canceled.removeIf(job -> factories.values().stream().noneMatch(factory -> factory.containsJob(job)))) {
			setDirty();
		}
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag factoryTags = new ListTag();
		factories.forEach((key, factory) -> {
			// Processors with no work and zero paid tiers are left out of the save. After a
			// reload, engine creates a fresh processor for them on demand.
			if (!factory.hasWork() && factory.paidTiers() == 0) {
				return;
			}
			CompoundTag compound = factory.save();
			compound.putString("Factory", key);
			factoryTags.add(compound);
		});
		tag.put("Factories", factoryTags);
		ListTag canceledTags = new ListTag();
		for (UUID job : canceled) {
			CompoundTag compound = new CompoundTag();
			compound.putUUID("Job", job);
			canceledTags.add(compound);
		}
		tag.put("Canceled", canceledTags);
		return tag;
	}

	public static FactoryProcessingData load(CompoundTag tag, HolderLookup.Provider registries) {
		FactoryProcessingData result = new FactoryProcessingData();
		for (Tag node : tag.getList("Factories", Tag.TAG_COMPOUND)) {
			CompoundTag compound = (CompoundTag) node;
			FactoryProcessor factory = new FactoryProcessor(result);
			factory.load(compound);
			// The map key is rebuilt from the "Factory" string written by save.
			result.factories.put(compound.getString("Factory"), factory);
		}
		for (Tag node : tag.getList("Canceled", Tag.TAG_COMPOUND)) {
			CompoundTag compound = (CompoundTag) node;
			// Entries without a Job UUID are skipped rather than failing the whole load.
			if (compound.hasUUID("Job")) {
				result.canceled.add(compound.getUUID("Job"));
			}
		}
		return result;
	}
}
