// Stand-in for Minecraft's RecipeManager: the recipes loaded from data files and those given to it (kept through reloads), by id and type.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, RecipeHolder<?>> byId = Map.of();
    /** The recipes given through add, as a data pack of their own above the others: each load keeps them. */
    private final Map<ResourceLocation, RecipeHolder<?>> added = new LinkedHashMap<>();
    /** Stays the same object until the recipes change, so callers can cache by it. */
    private Collection<RecipeHolder<?>> recipes = List.of();

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /**
     * Loads recipe data files (id to JSON, each with a "type" naming its serializer), replacing
     * every recipe but those given through add, which come after them. Files that do not decode are
     * skipped, as the game does.
     */
    public void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resources, ProfilerFiller profiler) {
        RecipeSerializer.SHAPED_RECIPE.codec(); // puts the vanilla serializers in their registry
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        Map<ResourceLocation, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        // Files are decoded without NeoForge load conditions, so a recipe whose conditions would
        // not be met still loads here.
        files.forEach((id, json) -> decode(ops, id, json).result().ifPresent(holder -> loaded.put(id, holder)));
        loaded.putAll(added);
        replaceRecipes(loaded.values());
    }

    private static DataResult<RecipeHolder<?>> decode(RegistryOps<JsonElement> ops, ResourceLocation id, JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) return DataResult.error(() -> "No recipe type in " + id);
        ResourceLocation type = ResourceLocation.tryParse(json.getAsJsonObject().get("type").getAsString());
        RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) return DataResult.error(() -> "Unknown recipe serializer " + type);
        return serializer.codec().codec().parse(ops, json).map(recipe -> new RecipeHolder<>(id, recipe));
    }

    /** Replaces every recipe with the given ones, keeping their order; a given recipe left out is no longer kept. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        Map<ResourceLocation, RecipeHolder<?>> next = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : holders) next.put(holder.id(), holder);
        added.keySet().retainAll(next.keySet());
        byId = Collections.unmodifiableMap(next);
        recipes = Collections.unmodifiableCollection(new ArrayList<>(next.values()));
    }

    /** Stand-in only: adds (or replaces, by id) one recipe, as a data pack would hold it: loads keep it. */
    public void add(RecipeHolder<?> holder) {
        Map<ResourceLocation, RecipeHolder<?>> next = new LinkedHashMap<>(byId);
        next.put(holder.id(), holder);
        added.put(holder.id(), holder);
        replaceRecipes(next.values());
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type) out.add((RecipeHolder<T>) holder);
        }
        return out;
    }

    /** The first recipe of the type that matches the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        return getAllRecipesFor(type).stream().filter(holder -> holder.value().matches(input, level)).findFirst();
    }
}
