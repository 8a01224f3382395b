// Stand-in for Minecraft's LootTable: a table kept as its JSON-like tree; rolling it picks weighted entries of its pools.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(Map.of());

    /** The table as data: encodes the kept tree and parses any tree back, so JSON round trips keep every field. */
    public static final Codec<LootTable> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootTable table) {
            return DataResult.success(write(ops, table.data));
        }

        @Override
        public <T> DataResult<LootTable> parse(DynamicOps<T> ops, T input) {
            Object tree = read(ops, input);
            return tree instanceof Map<?, ?> map ? DataResult.success(new LootTable(castMap(map)))
                    : DataResult.error(() -> "Not a loot table: " + input);
        }
    };

    private static final int MAX_DEPTH = 32;

    private final Map<String, Object> data;
    private ResourceLocation lootTableId;

    private LootTable(Map<String, Object> data) { this.data = data; }

    public void setLootTableId(ResourceLocation id) { lootTableId = id; }

    /** Rolls every pool once (rolls and bonus rolls by luck) and returns the stacks, split to their max stack size. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        // The table's random sequence is not passed on here, unlike Minecraft, which creates the
        // context with it.
        LootContext context = new LootContext.Builder(params).create(Optional.empty());
        ObjectArrayList<ItemStack> result = new ObjectArrayList<>();
        for (ItemStack stack : rollTable(data, context, 0)) {
            while (stack.getCount() > stack.getMaxStackSize()) result.add(stack.split(stack.getMaxStackSize()));
            if (!stack.isEmpty()) result.add(stack);
        }
        return result;
    }

    private static List<ItemStack> rollTable(Map<String, Object> table, LootContext context, int depth) {
        List<ItemStack> out = new ArrayList<>();
        // Nesting past MAX_DEPTH rolls nothing in this stub; Minecraft instead skips a table that
        // is already being rolled in the same context.
        if (depth > MAX_DEPTH) return out;
        for (Object pool : list(table.get("pools"))) {
            if (pool instanceof Map<?, ?> map) out.addAll(rollPool(castMap(map), context, depth));
        }
        return applyFunctions(table.get("functions"), out, context);
    }

    private static List<ItemStack> rollPool(Map<String, Object> pool, LootContext context, int depth) {
        List<ItemStack> out = new ArrayList<>();
        if (!conditions(pool.get("conditions"), context)) return out;
        int rolls = number(pool.getOrDefault("rolls", 1), context, true).intValue()
                + (int) Math.floor(number(pool.getOrDefault("bonus_rolls", 0), context, false).floatValue() * context.getLuck());
        List<Map<String, Object>> candidates = new ArrayList<>();
        for (int i = 0; i < rolls; i++) {
            candidates.clear();
            for (Object entry : list(pool.get("entries"))) {
                if (entry instanceof Map<?, ?> map) expand(castMap(map), context, candidates);
            }
            Map<String, Object> chosen = pick(candidates, context);
            if (chosen != null) out.addAll(create(chosen, context, depth));
        }
        return applyFunctions(pool.get("functions"), out, context);
    }

    /** Adds the leaf entries this entry stands for: groups give all children, alternatives the first that passes. */
    private static void expand(Map<String, Object> entry, LootContext context, List<Map<String, Object>> into) {
        if (!conditions(entry.get("conditions"), context)) return;
        String type = id(entry.get("type"));
        switch (type) {
            // A sequence is expanded like a group here; Minecraft's sequence stops at the first
            // child whose conditions fail.
            case "minecraft:group", "minecraft:sequence" -> {
                for (Object child : list(entry.get("children"))) if (child instanceof Map<?, ?> map) expand(castMap(map), context, into);
            }
            case "minecraft:alternatives" -> {
                for (Object child : list(entry.get("children"))) {
                    if (!(child instanceof Map<?, ?> map)) continue;
                    int before = into.size();
                    expand(castMap(map), context, into);
                    if (into.size() > before) break;
                }
            }
            case "minecraft:tag" -> {
                if (bool(entry.get("expand"))) {
                    for (Holder<Item> item : tagMembers(entry)) {
                        Map<String, Object> single = new LinkedHashMap<>(entry);
                        single.put("type", "minecraft:item");
                        single.put("name", BuiltInRegistries.ITEM.getKey(item.value()).toString());
                        into.add(single);
                    }
                } else {
                    into.add(entry);
                }
            }
            default -> into.add(entry);
        }
    }

    private static Map<String, Object> pick(List<Map<String, Object>> candidates, LootContext context) {
        int total = 0;
        int[] weights = new int[candidates.size()];
        for (int i = 0; i < weights.length; i++) {
            Map<String, Object> entry = candidates.get(i);
            float weight = number(entry.getOrDefault("weight", 1), context, false).floatValue()
                    + number(entry.getOrDefault("quality", 0), context, false).floatValue() * context.getLuck();
            weights[i] = Math.max(0, (int) Math.floor(weight));
            total += weights[i];
        }
        if (total == 0) return null;
        // This always draws from the random source, even for a single candidate; Minecraft takes a
        // lone candidate with positive weight without a draw.
        int roll = context.getRandom().nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            roll -= weights[i];
            if (roll < 0) return candidates.get(i);
        }
        return null;
    }

    private static List<ItemStack> create(Map<String, Object> entry, LootContext context, int depth) {
        List<ItemStack> out = new ArrayList<>();
        switch (id(entry.get("type"))) {
            case "minecraft:item" -> {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(String.valueOf(entry.get("name"))));
                out.add(new ItemStack(item));
            }
            case "minecraft:tag" -> {
                for (Holder<Item> item : tagMembers(entry)) out.add(new ItemStack(item.value()));
            }
            case "minecraft:loot_table" -> {
                Object value = entry.get("value");
                if (value instanceof Map<?, ?> inline) {
                    out.addAll(rollTable(castMap(inline), context, depth + 1));
                } else if (value != null) {
                    ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(String.valueOf(value)));
                    LootTable nested = context.getLevel().getServer().reloadableRegistries().getLootTable(key);
                    out.addAll(rollTable(nested.data, context, depth + 1));
                }
            }
            default -> { }
        }
        return applyFunctions(entry.get("functions"), out, context);
    }

    private static Iterable<Holder<Item>> tagMembers(Map<String, Object> entry) {
        return BuiltInRegistries.ITEM.getTagOrEmpty(TagKey.create(Registries.ITEM, ResourceLocation.parse(String.valueOf(entry.get("name")))));
    }

    /** Runs the item functions the stand-in knows (set_count, set_item); others leave the stack as it is. */
    private static List<ItemStack> applyFunctions(Object functions, List<ItemStack> stacks, LootContext context) {
        for (Object function : list(functions)) {
            if (!(function instanceof Map<?, ?> raw)) continue;
            Map<String, Object> map = castMap(raw);
            // A function's conditions are rolled once for the whole list here; Minecraft checks
            // them again for each stack the function runs on.
            if (!conditions(map.get("conditions"), context)) continue;
            switch (id(map.get("function"))) {
                case "minecraft:set_count" -> {
                    for (int i = 0; i < stacks.size(); i++) {
                        ItemStack stack = stacks.get(i);
                        int count = number(map.get("count"), context, true).intValue();
                        stack.setCount(bool(map.get("add")) ? stack.getCount() + count : count);
                    }
                }
                case "minecraft:set_item" -> {
                    Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(String.valueOf(map.get("item"))));
                    stacks.replaceAll(stack -> new ItemStack(item, stack.getCount()));
                }
                default -> { }
            }
        }
        stacks.removeIf(ItemStack::isEmpty);
        return stacks;
    }

    /** Every listed condition must hold; random_chance and the logical ones are rolled, other kinds pass. */
    private static boolean conditions(Object conditions, LootContext context) {
        for (Object condition : list(conditions)) {
            if (condition instanceof Map<?, ?> map && !condition(castMap(map), context)) return false;
        }
        return true;
    }

    private static boolean condition(Map<String, Object> condition, LootContext context) {
        return switch (id(condition.get("condition"))) {
            case "minecraft:random_chance" -> context.getRandom().nextFloat() < number(condition.get("chance"), context, false).floatValue();
            case "minecraft:inverted" -> condition.get("term") instanceof Map<?, ?> term && !condition(castMap(term), context);
            case "minecraft:all_of" -> conditions(condition.get("terms"), context);
            case "minecraft:any_of" -> {
                for (Object term : list(condition.get("terms"))) {
                    if (term instanceof Map<?, ?> map && condition(castMap(map), context)) yield true;
                }
                yield false;
            }
            default -> true;
        };
    }

    /** A number or number provider: constant, uniform (min/max), binomial (n/p). */
    private static Number number(Object provider, LootContext context, boolean integer) {
        // A plain number is returned as it is, and callers take intValue, so a constant of 2.7
        // rolls gives 2; Minecraft rounds integer draws and gives 3.
        if (provider instanceof Number number) return number;
        if (!(provider instanceof Map<?, ?> raw)) return 0;
        Map<String, Object> map = castMap(raw);
        String type = map.containsKey("type") ? id(map.get("type")) : map.containsKey("min") ? "minecraft:uniform" : "minecraft:constant";
        RandomSource random = context.getRandom();
        return switch (type) {
            case "minecraft:uniform" -> {
                float min = number(map.get("min"), context, false).floatValue();
                float max = number(map.get("max"), context, false).floatValue();
                if (integer) {
                    int low = Math.round(min), high = Math.round(max);
                    yield high <= low ? low : low + random.nextInt(high - low + 1);
                }
                yield max <= min ? min : min + random.nextFloat() * (max - min);
            }
            case "minecraft:binomial" -> {
                int n = number(map.get("n"), context, true).intValue();
                float p = number(map.get("p"), context, false).floatValue();
                int hits = 0;
                for (int i = 0; i < n; i++) if (random.nextFloat() < p) hits++;
                yield hits;
            }
            // Provider types not handled here, such as score, read a value field, or 0 without
            // one, unlike Minecraft, which computes them.
            default -> number(map.get("value"), context, integer);
        };
    }

    private static String id(Object value) {
        String text = String.valueOf(value);
        return text.contains(":") ? text : "minecraft:" + text;
    }

    private static boolean bool(Object value) {
        return value instanceof Boolean b ? b : value instanceof Number n && n.intValue() != 0;
    }

    private static List<Object> list(Object value) { return value instanceof List<?> list ? castList(list) : List.of(); }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> map) { return (Map<String, Object>) map; }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(List<?> list) { return (List<Object>) list; }

    /** Reads any data into maps, lists, strings, numbers and booleans. */
    private static <T> Object read(DynamicOps<T> ops, T input) {
        DataResult<Map<String, T>> map = ops.getMap(input);
        if (map.isSuccess()) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.getOrThrow().forEach((key, value) -> out.put(key, read(ops, value)));
            return out;
        }
        DataResult<List<T>> list = ops.getList(input);
        if (list.isSuccess()) {
            List<Object> out = new ArrayList<>();
            for (T value : list.getOrThrow()) out.add(read(ops, value));
            return out;
        }
        DataResult<String> string = ops.getStringValue(input);
        if (string.isSuccess()) return string.getOrThrow();
        DataResult<Boolean> bool = ops.getBooleanValue(input);
        if (bool.isSuccess() && ops.createBoolean(bool.getOrThrow()).equals(input)) return bool.getOrThrow();
        DataResult<Number> number = ops.getNumberValue(input);
        return number.isSuccess() ? number.getOrThrow() : null;
    }

    private static <T> T write(DynamicOps<T> ops, Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, T> out = new LinkedHashMap<>();
            map.forEach((key, child) -> out.put(String.valueOf(key), write(ops, child)));
            return ops.createMap(out);
        }
        if (value instanceof List<?> list) {
            List<T> out = new ArrayList<>();
            for (Object child : list) out.add(write(ops, child));
            return ops.createList(out);
        }
        if (value instanceof Boolean b) return ops.createBoolean(b);
        if (value instanceof Number n) return ops.createNumeric(n);
        if (value instanceof String s) return ops.createString(s);
        return ops.empty();
    }
}
