/*
 * Rolls fishing loot at a block position for a mode whose low two bits pick a category and whose
 * bit 4 rejects unstackable items. For every filtered mode, the vanilla table is encoded to JSON
 * and pruned entry by entry through nested tables, tags and composite entries. It is then parsed
 * back and cached with the set of item ids it can produce. Every roll then goes through
 * filterResult, which repeats the mode's checks on the real stacks, since loot functions may
 * change items the JSON pass could not judge. Productive Bees results are rolled once per call and
 * appended to the first attempt that has drops or bees.
 */
package com.zendetor.fishing;

import com.zendetor.integration.ProductiveBeesFishing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** Fishing loot rolls with mode-specific filtered loot tables, plus optional Productive Bees
 * fishing results. Filtered tables are cached per loaded registry set. */
public final class FishingLoot {
    /**
     * Bits 0–1 of a mode pick the category and bit 2 (value 4) adds the unstackable filter, so
     * modes run 0 to 7; e.g. 5 means FISH with unstackable items rejected.
     */
    public static final int NORMAL = 0, FISH = 1, TREASURE = 2, SPECIAL = 3, BLOCK_UNSTACKABLE = 4;

    /**
     * A filtered table paired with the item ids its JSON can produce, used as the allow list for
     * FISH and TREASURE results.
     */
    private record Selection(LootTable table, Set<ResourceLocation> items) {
    }

    /**
     * Keyed by the reloadable registry holder with weak keys, so an entry can be collected once a
     * reload drops its holder; each value has one slot per mode 0–7, filled lazily by roll.
     */
    private static final Map<Object, Selection[]> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private FishingLoot() {
    }

    /** Drops all cached filtered tables. */
    public static void invalidate() {
        // The next filtered roll rebuilds whatever table it needs from the current holder.
        CACHE.clear();
    }

    /** Special catch = item not from the minecraft namespace. */
    public static boolean special(ItemStack stack) {
        // Decided by the namespace of the item's registry id only, so any item registered outside
        // "minecraft" counts, whatever its components.
        return !BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("minecraft");
    }

    public static ResourceKey<LootTable> source(int selection) {
        // Only the category bits matter; a mode of 6 (TREASURE plus the unstackable flag) still
        // reads the treasure table.
        return switch (selection & 3) {
            case FISH -> BuiltInLootTables.FISHING_FISH;
            case TREASURE -> BuiltInLootTables.FISHING_TREASURE;
            default -> BuiltInLootTables.FISHING; // NORMAL and SPECIAL
        };
    }

    private static final ResourceLocation BEE_FISHING = ResourceLocation.fromNamespaceAndPath("productivebees", "bee_fishing");

    /** Rolls Productive Bees fishing results for normal and special modes if its recipe type exists. */
    public static List<ItemStack> rollBees(ServerLevel level, int selection) {
        int category = selection & 3;
        // Only the NORMAL and SPECIAL categories get bees, and the integration is not called at
        // all when that recipe type is unregistered.
        if ((category != NORMAL && category != SPECIAL) || !BuiltInRegistries.RECIPE_TYPE.containsKey(BEE_FISHING)) {
            return List.of();
        }
        return ProductiveBeesFishing.roll(level, selection);
    }

    /** Rolls the mode's (filtered) fishing table at the block position, retrying a few times in
     * filtered modes, and adds the bee results. */
    public static List<ItemStack> roll(ServerLevel level, BlockPos pos, int mode) {
        int category = mode & 3;
        // Every table, filtered or not, is resolved from this holder, which is also the cache key.
        ReloadableServerRegistries.Holder loaded = level.getServer().reloadableRegistries();
        Function<ResourceLocation, LootTable> resolve =
                id -> loaded.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
        LootTable table;
        Set<ResourceLocation> allowed;
        // Only the exact mode 0 uses the unfiltered table with an empty allow list; mode 4 takes
        // the filtered path because its unstackable flag must prune entries.
        if (mode == NORMAL) {
            table = loaded.getLootTable(BuiltInLootTables.FISHING);
            allowed = Set.of();
        } else {
            // The array index is the full mode, so each of the eight modes gets its own filtered
            // table.
            Selection[] modes = CACHE.computeIfAbsent(loaded, holder -> new Selection[8]);
            Selection selected = modes[mode];
            if (selected == null) {
                ResourceLocation vanillaTable = source(mode).location();
                // The table is round-tripped through its codec to JSON so entries can be pruned;
                // the resolver passed to filter encodes referenced tables the same way.
                JsonObject direct = LootTable.DIRECT_CODEC.encodeStart(level.registryAccess()
                        .createSerializationContext(JsonOps.INSTANCE), resolve.apply(vanillaTable)).getOrThrow().getAsJsonObject();
                JsonObject filteredJson = filter(direct, mode, id -> LootTable.DIRECT_CODEC.encodeStart(level.registryAccess()
                        .createSerializationContext(JsonOps.INSTANCE), resolve.apply(id)).getOrThrow().getAsJsonObject(), new HashSet<>());
                // getOrThrow propagates any decoding error of the pruned JSON to the caller of
                // roll.
                LootTable filtered = LootTable.DIRECT_CODEC.parse(level.registryAccess()
                        .createSerializationContext(JsonOps.INSTANCE), filteredJson).getOrThrow();
                filtered.setLootTableId(BuiltInLootTables.FISHING.location()); // report as the vanilla fishing table
                Set<ResourceLocation> items = new HashSet<>();
                // The allow list is read from the filtered JSON, including set_item targets, so an
                // item kept only because a function may change it is listed under its written id.
                collectItems(filteredJson, items);
                if (items.contains(BuiltInRegistries.ITEM.getKey(Items.BOOK))) {
                    items.add(BuiltInRegistries.ITEM.getKey(Items.ENCHANTED_BOOK)); // enchanting turns a book into an enchanted book
                }
                selected = new Selection(filtered, Set.copyOf(items));
                modes[mode] = selected;
            }
            table = selected.table();
            allowed = selected.items();
        }
        // The hook only supplies THIS_ENTITY for the fishing context, whose conditions can test
        // the hook entity.
        FishingHook hook = new FishingHook(EntityType.FISHING_BOBBER, level);
        hook.setPos(Vec3.atCenterOf(pos));
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD))
                .withParameter(LootContextParams.THIS_ENTITY, hook)
                .withLuck(0)
                .create(LootContextParamSets.FISHING);
        List<ItemStack> bees = rollBees(level, mode); // bees independent of vanilla selection
        // Filtered modes get up to eight attempts because filterResult can still empty a roll of
        // the pruned table; mode 0 returns after its single roll.
        for (int i = 0; i < (mode == NORMAL ? 1 : 8); i++) {
            List<ItemStack> drops = filterResult(table.getRandomItems(params), mode, allowed);
            // A SPECIAL attempt left empty falls back to the unfiltered vanilla fishing table,
            // still keeping only non-minecraft items.
            if (drops.isEmpty() && category == SPECIAL) {
                drops = filterResult(loaded.getLootTable(BuiltInLootTables.FISHING).getRandomItems(params), mode, allowed);
            }
            // Bee results alone end the loop, so when bees were rolled the first attempt returns
            // even with no drops.
            if (!drops.isEmpty() || !bees.isEmpty()) {
                List<ItemStack> result = new ArrayList<>(drops);
                result.addAll(bees);
                return result;
            }
        }
        // Reached only when every attempt produced no drops and there were no bee results.
        return List.of();
    }

    /** Drops empty stacks and everything the mode excludes from a roll result. */
    public static List<ItemStack> filterResult(List<ItemStack> drops, int mode, Set<ResourceLocation> allowed) {
        int category = mode & 3;
        // Checks run in order: empty stacks out, then unstackables when bit 4 is set, then the
        // category: NORMAL passes all, SPECIAL needs a non-minecraft namespace, FISH and TREASURE
        // need an id in allowed.
        return drops.stream().filter(d -> !d.isEmpty())
                .filter(d -> (mode & BLOCK_UNSTACKABLE) == 0 || d.isStackable())
                .filter(d -> category == NORMAL || (category == SPECIAL && special(d))
                        || (category != SPECIAL && allowed.contains(BuiltInRegistries.ITEM.getKey(d.getItem()))))
                .toList();
    }

    /** Whether the entry's functions may change the produced item: any non-vanilla function,
     * set_item or set_components. */
    private static boolean mayChangeStackability(JsonObject entry) {
        if (!entry.has("functions")) return false;
        for (JsonElement functionElement : entry.getAsJsonArray("functions")) {
            String function = functionElement.getAsJsonObject().get("function").getAsString();
            // A function id outside the minecraft namespace counts as able to change the item
            // because its effect cannot be known here; e.g. functions [set_count, set_item] return
            // true at set_item.
            if (!function.startsWith("minecraft:") || function.equals("minecraft:set_item")
                    || function.equals("minecraft:set_components")) {
                return true;
            }
        }
        return false;
    }

    /** Whether an item entry survives the current mode. */
    private static boolean candidate(JsonObject entry, int mode, boolean functionProducesUnknownItem) {
        ResourceLocation item = ResourceLocation.parse(entry.get("name").getAsString());
        // SPECIAL rejects vanilla items before any stackability check, so they never reach the
        // filtered table.
        if ((mode & 3) == SPECIAL && item.getNamespace().equals("minecraft")) return false;
        // Without the unstackable flag every remaining item passes, whatever functions it has.
        if ((mode & BLOCK_UNSTACKABLE) == 0) return true;
        // If a function may change the item, its stackability cannot be judged here; the result filter decides.
        if (functionProducesUnknownItem || mayChangeStackability(entry)) return true;
        // Stackability is judged on the registered item's default stack.
        ItemStack stack = BuiltInRegistries.ITEM.get(item).getDefaultInstance();
        // Only books are checked for enchanting; an enchant function with its own conditions may
        // not run, so such a book is kept and left to filterResult.
        if (entry.has("functions") && stack.is(Items.BOOK)) {
            for (JsonElement functionElement : entry.getAsJsonArray("functions")) {
                JsonObject function = functionElement.getAsJsonObject();
                String functionId = function.get("function").getAsString();
                // An unconditionally enchanted book is no longer stackable.
                if ((functionId.equals("minecraft:enchant_randomly") || functionId.equals("minecraft:enchant_with_levels"))
                        && !function.has("conditions")) {
                    return false;
                }
            }
        }
        return stack.isStackable();
    }

    /** Collects every item id in the whole loot-table tree, including set_item results. */
    private static void collectItems(JsonElement node, Set<ResourceLocation> result) {
        // Arrays and objects are walked to any depth; primitives end the walk.
        if (node.isJsonArray()) {
            node.getAsJsonArray().forEach(child -> collectItems(child, result));
            return;
        }
        if (!node.isJsonObject()) return;
        JsonObject object = node.getAsJsonObject();
        if (object.has("type") && object.get("type").getAsString().equals("minecraft:item")) {
            result.add(ResourceLocation.parse(object.get("name").getAsString()));
        }
        // set_item targets are added so an item produced by that function is not rejected by
        // filterResult in FISH or TREASURE modes.
        if (object.has("function") && object.get("function").getAsString().equals("minecraft:set_item")) {
            result.add(ResourceLocation.parse(object.get("item").getAsString()));
        }
        // Recurses into every value, which reaches inline nested tables and the children of
        // composite entries.
        object.entrySet().forEach(e -> collectItems(e.getValue(), result));
    }

    /** Item filter through the whole loot-table tree: branch children (pool/group/alternatives)
     * as well as referenced tables. [visiting] guards against recursive reference chains. */
    public static JsonObject filter(JsonObject table, int mode, Function<ResourceLocation, JsonObject> resolver, Set<ResourceLocation> visiting) {
        return filter(table, mode, resolver, visiting, false);
    }

    private static JsonObject filter(JsonObject table, int mode, Function<ResourceLocation, JsonObject> resolver,
                                     Set<ResourceLocation> visiting, boolean tableFunctionProducesUnknownItem) {
        // The copy keeps the table's other fields, such as table-level functions, and leaves the
        // caller's object untouched; only pools is replaced.
        JsonObject result = table.deepCopy();
        JsonArray pools = new JsonArray();
        for (JsonElement poolElement : table.has("pools") ? table.getAsJsonArray("pools") : new JsonArray()) {
            JsonObject pool = poolElement.getAsJsonObject().deepCopy();
            // The flag carries down any function above the entry (an enclosing reference, the
            // table or the pool) that could change the item, so candidate keeps those entries and
            // leaves them to filterResult.
            JsonArray entries = entries(pool.getAsJsonArray("entries"), mode, resolver, visiting,
                    tableFunctionProducesUnknownItem || mayChangeStackability(table) || mayChangeStackability(pool));
            // Pools left with no entries are dropped entirely rather than kept empty.
            if (!entries.isEmpty()) {
                pool.add("entries", entries);
                pools.add(pool);
            }
        }
        result.add("pools", pools);
        return result;
    }

    private static JsonArray entries(JsonArray source, int mode, Function<ResourceLocation, JsonObject> resolver,
                                     Set<ResourceLocation> visiting, boolean functionProducesUnknownItem) {
        JsonArray result = new JsonArray();
        for (JsonElement entryElement : source) {
            JsonObject entry = entryElement.getAsJsonObject().deepCopy();
            String type = entry.get("type").getAsString();
            // Removing empty entries means a pool roll can no longer land on nothing; the
            // surviving entries share all of its weight.
            if (type.equals("minecraft:empty")) continue;
            if (type.equals("minecraft:item")) {
                if (!candidate(entry, mode, functionProducesUnknownItem)) continue;
            } else if (type.equals("minecraft:loot_table")) {
                JsonElement value = entry.get("value");
                // A string value names a table to resolve; an object value is an inline table
                // filtered directly.
                ResourceLocation tableId = value.isJsonPrimitive() ? ResourceLocation.parse(value.getAsString()) : null;
                // The visiting set holds only references on the current path, so a table reached
                // again through itself is dropped, while one referenced from two sibling branches
                // is filtered both times.
                if (tableId != null && !visiting.add(tableId)) continue; // cycle -> no results
                JsonObject nested = filter(tableId == null ? value.getAsJsonObject() : resolver.apply(tableId),
                        mode, resolver, visiting, functionProducesUnknownItem || mayChangeStackability(entry));
                if (tableId != null) {
                    visiting.remove(tableId);
                }
                // A nested table with no pools left removes the reference entry; otherwise the
                // filtered table is inlined in place of the id.
                if (nested.getAsJsonArray("pools").isEmpty()) continue;
                entry.add("value", nested);
            } else if (type.equals("minecraft:tag")) {
                // Tag entries are replaced by item entries for the tag's members that pass the filter.
                ResourceLocation tag = ResourceLocation.parse(entry.get("name").getAsString());
                JsonArray members = new JsonArray();
                // Members come from the static item registry's tag; an unknown or empty tag yields
                // none, and the entry is then removed.
                BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, tag)).ifPresent(holders -> holders.forEach(item -> {
                    JsonObject member = entry.deepCopy();
                    member.addProperty("type", "minecraft:item");
                    member.addProperty("name", BuiltInRegistries.ITEM.getKey(item.value()).toString());
                    // Each member is a copy of the tag entry, so candidate judges it with the
                    // entry's weight, functions and conditions.
                    member.remove("expand");
                    if (candidate(member, mode, functionProducesUnknownItem)) members.add(member);
                }));
                if (members.isEmpty()) continue;
                if (entry.has("expand") && entry.get("expand").getAsBoolean()) {
                    // Expanded: one pick among the members, under the tag entry's conditions.
                    members.forEach(member -> member.getAsJsonObject().remove("conditions"));
                    JsonObject group = new JsonObject();
                    group.addProperty("type", "minecraft:group");
                    if (entry.has("conditions")) group.add("conditions", entry.get("conditions"));
                    group.add("children", members);
                    result.add(group);
                    continue;
                } else {
                    // Not expanded: the entry yields every member, so it becomes an inline table with
                    // one single-roll pool per member; the entry keeps its own functions and conditions.
                    JsonObject pick = new JsonObject();
                    JsonArray pools = new JsonArray();
                    for (JsonElement memberElement : members) {
                        JsonObject member = memberElement.getAsJsonObject();
                        // Per-member fields are stripped because the outer entry keeps its own
                        // functions and conditions for the inline table, and each pool has a
                        // single entry anyway.
                        member.remove("functions");
                        member.remove("conditions");
                        member.remove("weight");
                        member.remove("quality");
                        JsonObject pool = new JsonObject();
                        // One roll per pool makes each member yield exactly one item before the
                        // outer entry's functions apply.
                        pool.addProperty("rolls", 1);
                        JsonArray memberEntries = new JsonArray();
                        memberEntries.add(member);
                        pool.add("entries", memberEntries);
                        pools.add(pool);
                    }
                    pick.add("pools", pools);
                    // Converting to a loot_table entry keeps the tag entry's weight, quality,
                    // conditions and functions on the outer entry.
                    entry.addProperty("type", "minecraft:loot_table");
                    entry.remove("name");
                    entry.remove("expand");
                    entry.add("value", pick);
                }
            } else if (entry.has("children")) {
                // Composite entries keep their own type and conditions; only their children are
                // filtered, and a composite with no children left is removed.
                JsonArray children = entries(entry.getAsJsonArray("children"), mode, resolver, visiting, functionProducesUnknownItem);
                if (children.isEmpty()) continue;
                entry.add("children", children);
            }
            // Entry types not handled above pass through unchanged.
            result.add(entry);
        }
        return result;
    }
}
