/*
 * Keeps, in the overworld's saved data, which of three structures each player UUID has unlocked,
 * and works out each structure's item price from the data-driven unlock recipes. `allowed` treats
 * a structure with no price as open to everyone, and `grant` adds an unlock and marks the data
 * dirty so it is saved. Prices are summed per structure across all unlock recipes and cached per
 * recipe manager until its recipe collection object changes. Unlocks are stored per player as a
 * bitmask of enum ordinals, so the enum order must stay fixed.
 */
package com.zendetor.structure;

import appeng.api.stacks.AEItemKey;

import com.zendetor.occultism.OccultismRecipes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved record of the structures each player has unlocked.
 */
public final class StructureUnlocks extends SavedData {
    /**
     * Each constant's id is its serialized name.
     */
    public enum Structure implements StringRepresentable {
        MYSTIC("ae_mystic_projection_factory"),
        ENERGY("ae_energy_hub"),
        TOWER("ae_immersive_tower");

        private final String id;

        Structure(String id) {
            this.id = id;
        }

        @Override public String getSerializedName() {
            return id;
        }
    }

    /** Maps a display page to its structure; without the platform, the first structure has no page. */
    public static Structure structureOnPage(int page, boolean platformAvailable) {
        // Without the platform, page 1 maps to ENERGY and page 2 to TOWER; with it, page 1 is
        // MYSTIC. E.g. page 3 without the platform gives index 3, which is out of range, so the
        // result is null.
        int index = page - 1 + (platformAvailable ? 0 : 1);
        return page < 1 || index < 0 || index >= Structure.values().length ?
                null : Structure.values()[index];
    }

    /**
     * Per-player unlock sets; a player with no entry has nothing unlocked.
     */
    private final Map<UUID, EnumSet<Structure>> unlocked = new HashMap<>();

    /**
     * loaded holds the recipe collection the costs were built from, compared by identity to detect
     * a reload.
     */
    private record Catalog(Object loaded, Map<Structure, Map<AEItemKey, Long>> costs) {}

    /**
     * Weak keys drop the cached prices once a recipe manager is discarded.
     */
    private static final Map<RecipeManager, Catalog> CATALOG = new WeakHashMap<>();

    /** Materials from all data-driven unlock recipes, aggregated per structure. */
    public static Map<AEItemKey, Long> price(ServerLevel level, Structure structure) {
        var manager = level.getRecipeManager();
        // Returns no price, which allowed treats as unlocked, when the unlock recipe type is not
        // registered.
        if (manager == null || !BuiltInRegistries.RECIPE_TYPE
                .containsKey(ResourceLocation.parse("ae2mm:unlock"))) return Map.of();
        var loaded = manager.getRecipes();
        var catalog = CATALOG.get(manager);
        // Rebuilds when the manager's recipe collection is not the same object that was cached,
        // e.g. after a data reload replaces it.
        if (catalog == null || catalog.loaded() != loaded) {
            var costs = new EnumMap<Structure, Map<AEItemKey, Long>>(Structure.class);
            for (var holder : manager.getAllRecipesFor(StructureUnlockRecipe.TYPE.get())) {
                var recipe = holder.value();
                var target = structureOnPage(recipe.page(), OccultismRecipes.loaded());
                // Recipes whose page maps to no structure are ignored.
                if (target == null) continue;
                var sum = costs.computeIfAbsent(target, ignored -> new LinkedHashMap<>());
                for (var cost : recipe.materials()) {
                    if (cost.item() == Items.AIR) continue;
                    // Costs for the same item add up across recipes: recipes asking 3 and 5 iron
                    // give 8. addExact throws rather than wrapping on overflow, and air costs are
                    // skipped above.
                    sum.merge(AEItemKey.of(cost.item()), (long) cost.count(), Math::addExact);
                }
            }
            // Each structure's map becomes read-only, so callers cannot alter the cache.
            costs.replaceAll((ignored, value) -> Collections.unmodifiableMap(value));
            catalog = new Catalog(loaded, costs);
            CATALOG.put(manager, catalog);
        }
        return catalog.costs().getOrDefault(structure, Map.of());
    }

    private static StructureUnlocks data(ServerLevel level) {
        // Always reads the overworld's storage, so unlocks are shared across dimensions.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(StructureUnlocks::new, StructureUnlocks::load),
                "ae2mm_structure_unlocks");
    }

    public static boolean allowed(ServerLevel level, UUID player, Structure structure) {
        // A free structure is allowed even for a null player; otherwise the player must have
        // unlocked it.
        return price(level, structure).isEmpty() || player != null
                && data(level).unlocked.getOrDefault(player, EnumSet.noneOf(Structure.class))
                        .contains(structure);
    }

    public static boolean grant(ServerLevel level, UUID player, Structure structure) {
        var data = data(level);
        // EnumSet.add returns false for an existing unlock, so nothing is marked dirty in that
        // case.
        if (!data.unlocked.computeIfAbsent(player, ignored -> EnumSet.noneOf(Structure.class))
                .add(structure)) return false;
        data.setDirty();
        return true;
    }

    public static Component missing(Map<AEItemKey, Long> needed) {
        var lackedItems = Component.empty();
        needed.forEach((key, amount) -> {
            // The separator goes before every entry but the first, detected by whether any
            // siblings have been appended yet.
            if (!lackedItems.getSiblings().isEmpty()) lackedItems.append(Component
                    .translatable("gui.ae2mm.factory.upgrades.material_separator"));
            lackedItems.append(key.getDisplayName()).append(" ×" + amount);
        });
        return Component.translatable("gui.ae2mm.structure_unlock.missing", lackedItems)
                .withStyle(ChatFormatting.RED);
    }

    static StructureUnlocks load(CompoundTag tag, HolderLookup.Provider registries) {
        var result = new StructureUnlocks();
        for (Tag row : tag.getList("Players", Tag.TAG_COMPOUND)) {
            // Entries without a Player UUID are skipped.
            if (row instanceof CompoundTag entry && entry.hasUUID("Player")) {
                var values = EnumSet.noneOf(Structure.class);
                // Bit n marks the structure with ordinal n; e.g. 5 (binary 101) unlocks MYSTIC and
                // TOWER, and bits beyond the enum are ignored.
                int bits = entry.getInt("Unlocked");
                for (var structure : Structure.values()) {
                    if ((bits & (1 << structure.ordinal())) != 0) values.add(structure);
                }
                result.unlocked.put(entry.getUUID("Player"), values);
            }
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var players = new ListTag();
        unlocked.forEach((uuid, values) -> {
            var player = new CompoundTag();
            player.putUUID("Player", uuid);
            int bits = 0;
            // Encodes the same bitmask load reads, so unlocked MYSTIC and ENERGY give 3.
            for (var value : values) bits |= 1 << value.ordinal();
            player.putInt("Unlocked", bits);
            players.add(player);
        });
        tag.put("Players", players);
        return tag;
    }
}
