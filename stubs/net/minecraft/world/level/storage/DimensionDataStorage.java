// Stand-in for Minecraft's DimensionDataStorage: SavedData by name, saved to tags in memory instead of files.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> saved;
    private final HolderLookup.Provider registries;

    /** Storage reading what was saved before (name to saved tag), as a reopened world would. */
    public DimensionDataStorage(Map<String, CompoundTag> saved, HolderLookup.Provider registries) {
        this.saved = saved;
        this.registries = registries;
    }

    /** The data under the name: already loaded, read from its saved tag, or made fresh. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData present = cache.get(name);
        if (present == null && saved.containsKey(name)) {
            present = factory.deserializer().apply(saved.get(name).getCompound("data"), registries);
            cache.put(name, present);
        }
        return (T) present;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty data to its saved tag and clears its dirty flag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            // Only the data is written here; Minecraft's saved tag also records the data version
            // beside it.
            CompoundTag tag = new CompoundTag();
            tag.put("data", data.save(new CompoundTag(), registries));
            saved.put(name, tag);
            data.setDirty(false);
        });
    }
}
