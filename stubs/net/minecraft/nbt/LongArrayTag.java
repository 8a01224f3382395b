// Stand-in for Minecraft's LongArrayTag: an NBT long array.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] values;

    public LongArrayTag(long[] values) {
        this.values = values;
    }

    public long[] getAsLongArray() { return values; }

    @Override public byte getId() { return TAG_LONG_ARRAY; }

    @Override public LongArrayTag copy() { return new LongArrayTag(values.clone()); }

    @Override public String getAsString() { return toString(); }

    @Override public boolean equals(Object o) { return this == o || o instanceof LongArrayTag other && Arrays.equals(values, other.values); }

    @Override public int hashCode() { return Arrays.hashCode(values); }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < values.length; i++) out.append(i == 0 ? "" : ",").append(values[i]).append('L');
        return out.append(']').toString();
    }
}
