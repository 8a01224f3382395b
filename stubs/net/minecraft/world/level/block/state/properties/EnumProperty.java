// Stand-in for Minecraft's EnumProperty: a block state property over enum constants (named by serialized name).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Collection<T> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) {
        return new EnumProperty<>(name, Arrays.asList(clazz.getEnumConstants()));
    }

    @Override public Collection<T> getPossibleValues() { return values; }

    @Override
    public String getName(T value) {
        // Also accepts enums that are not StringRepresentable, using the lower-case constant name;
        // Minecraft requires StringRepresentable.
        return value instanceof StringRepresentable named ? named.getSerializedName() : value.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Optional<T> getValue(String value) {
        for (T candidate : values) if (getName(candidate).equals(value)) return Optional.of(candidate);
        return Optional.empty();
    }
}
