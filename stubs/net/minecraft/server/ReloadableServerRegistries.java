// Stand-in for Minecraft's ReloadableServerRegistries: the server's data-pack registries (here: loot tables).
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /**
     * The loot tables of a server: those added through register, else data/<namespace>/loot_table/<path>.json
     * read from the class path (as a data pack would provide), else the empty table.
     */
    public static class Holder {
        private final HolderLookup.Provider registries;
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        public Holder(HolderLookup.Provider registries) { this.registries = registries; }

        public HolderLookup.Provider lookup() { return registries; }

        public synchronized LootTable getLootTable(ResourceKey<LootTable> key) {
            // Tables are read on first request and cached, unlike Minecraft, which loads all loot
            // tables during a reload; a file changed after its first read is not seen again.
            return lootTables.computeIfAbsent(key, this::load);
        }

        /** Stand-in loading: puts a table under the key, replacing what was there. */
        public synchronized void register(ResourceKey<LootTable> key, LootTable table) {
            table.setLootTableId(key.location());
            lootTables.put(key, table);
        }

        private LootTable load(ResourceKey<LootTable> key) {
            String path = "data/" + key.location().getNamespace() + "/loot_table/" + key.location().getPath() + ".json";
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = ReloadableServerRegistries.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in == null) return LootTable.EMPTY;
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    JsonElement json = JsonParser.parseReader(reader);
                    // A malformed table throws here, whereas Minecraft's reload logs the error and
                    // leaves that table out.
                    LootTable table = LootTable.DIRECT_CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json).getOrThrow();
                    table.setLootTableId(key.location());
                    return table;
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read loot table " + path, e);
            }
        }
    }
}
