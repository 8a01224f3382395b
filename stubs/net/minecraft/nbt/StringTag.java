// Stand-in for Minecraft's StringTag: an NBT string.
package net.minecraft.nbt;

import java.util.Objects;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = Objects.requireNonNull(value);
    }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }

    @Override public StringTag copy() { return this; }

    @Override public String getAsString() { return value; }

    @Override public boolean equals(Object o) { return this == o || o instanceof StringTag other && value.equals(other.value); }

    @Override public int hashCode() { return value.hashCode(); }

    /**
     * Always uses double quotes, whereas Minecraft switches to single quotes when the text holds a
     * double quote.
     */
    @Override public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
