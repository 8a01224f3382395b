// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags (numbers keep their Java type).
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public Tag createNumeric(Number value) {
        // Vanilla NbtOps turns every number into a DoubleTag here. This stub instead keeps Byte,
        // Short, Integer, Long and Float as their own tag types, and only other Number types
        // become a DoubleTag.
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf((byte) (value ? 1 : 0)); }

    /** Elements of mixed types are each wrapped in a compound under the key "". */
    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        boolean mixed = values.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag value : values) {
            if (mixed && !(value instanceof CompoundTag compound && !isWrapper(compound))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", value);
                list.add(wrapper);
            } else {
                list.add(value);
            }
        }
        return list;
    }

    private static boolean isWrapper(CompoundTag compound) {
        return compound.size() == 1 && compound.contains("");
    }

    @Override
    public Tag createMap(Map<String, Tag> values) {
        CompoundTag compound = new CompoundTag();
        values.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsByte() != 0) : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag list) {
            List<Tag> out = new ArrayList<>();
            for (Tag value : list) out.add(value instanceof CompoundTag compound && isWrapper(compound) ? compound.get("") : value);
            return DataResult.success(out);
        }
        if (input instanceof IntArrayTag array) {
            List<Tag> out = new ArrayList<>();
            for (int value : array.getAsIntArray()) out.add(IntTag.valueOf(value));
            return DataResult.success(out);
        }
        if (input instanceof LongArrayTag array) {
            List<Tag> out = new ArrayList<>();
            for (long value : array.getAsLongArray()) out.add(LongTag.valueOf(value));
            return DataResult.success(out);
        }
        // Vanilla NbtOps also reads a byte array tag as a list of byte tags. Here a ByteArrayTag
        // reaches this error instead.
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        return input instanceof CompoundTag compound ? DataResult.success(new LinkedHashMap<>(compound.entries()))
                : DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() { return "NBT"; }
}
