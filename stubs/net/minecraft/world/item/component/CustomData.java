// Stand-in for Minecraft's CustomData: a compound tag carried as an item component.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /** The tag written as a map in whatever format the ops use. */
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CustomData input) {
            return DataResult.success(convert(NbtOps.INSTANCE, ops, input.tag));
        }

        @Override
        public <T> DataResult<CustomData> parse(DynamicOps<T> ops, T input) {
            // Only a map parses here, and any other value is an error. Vanilla CustomData also
            // accepts a string of SNBT text and parses it into a compound.
            Tag tag = convert(ops, NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag compound ? DataResult.success(of(compound))
                    : DataResult.error(() -> "Custom data is not a compound: " + input);
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    /** Changes the stack's custom data of the given type through a copy of its tag. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag copy = stack.getOrDefault(type, EMPTY).copyTag();
        updater.accept(copy);
        if (copy.isEmpty()) stack.remove(type);
        else stack.set(type, new CustomData(copy));
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    public boolean isEmpty() {
        return tag.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomData data && tag.equals(data.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }

    @Override
    public String toString() {
        return tag.toString();
    }

    /** Copies a value from one data format to another: maps, lists, strings and numbers. */
    private static <A, B> B convert(DynamicOps<A> from, DynamicOps<B> to, A value) {
        DataResult<Map<String, A>> map = from.getMap(value);
        if (map.isSuccess()) {
            Map<String, B> out = new LinkedHashMap<>();
            map.getOrThrow().forEach((key, entry) -> out.put(key, convert(from, to, entry)));
            return to.createMap(out);
        }
        DataResult<List<A>> list = from.getList(value);
        if (list.isSuccess()) {
            List<B> out = new ArrayList<>();
            list.getOrThrow().forEach(entry -> out.add(convert(from, to, entry)));
            return to.createList(out);
        }
        DataResult<String> string = from.getStringValue(value);
        if (string.isSuccess()) return to.createString(string.getOrThrow());
        DataResult<Number> number = from.getNumberValue(value);
        if (number.isSuccess()) return to.createNumeric(number.getOrThrow());
        return to.empty();
    }
}
