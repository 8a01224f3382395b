// Stand-in for Minecraft's Ingredient: a recipe slot matching listed items or an item tag (or a NeoForge custom rule).
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private static final Codec<Item> ITEM_CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != Items.AIR).map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown item " + id)),
            item -> BuiltInRegistries.ITEM.getKey(item));
    private static final Codec<Value> ITEM_VALUE = RecordCodecBuilder.create(i -> i.group(
            ITEM_CODEC.fieldOf("item").forGetter(value -> ((ItemValue) value).stack().getItem()))
            .apply(i, item -> new ItemValue(new ItemStack(item))));
    private static final Codec<Value> TAG_VALUE = RecordCodecBuilder.create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("tag").forGetter(value -> ((TagValue) value).tag().location()))
            .apply(i, id -> new TagValue(TagKey.create(Registries.ITEM, id))));
    private static final Codec<Value> VALUE = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, Value input) {
            return input instanceof TagValue ? TAG_VALUE.encodeStart(ops, input) : ITEM_VALUE.encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<Value> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            DataResult<Value> item = ITEM_VALUE.parse(ops, input);
            return item.isSuccess() ? item : TAG_VALUE.parse(ops, input);
        }
    };
    /** One {"item": id} / {"tag": id} object, or a list of them (empty allowed). */
    public static final Codec<Ingredient> CODEC = codec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = codec(false);

    private final List<Value> values;
    private final ICustomIngredient custom;

    private Ingredient(List<Value> values) {
        this.values = List.copyOf(values);
        this.custom = null;
    }

    /** An ingredient that a custom ingredient decides. */
    public Ingredient(ICustomIngredient custom) {
        this.values = List.of();
        this.custom = Objects.requireNonNull(custom);
    }

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        return Codec.either(VALUE.listOf(), VALUE).comapFlatMap(
                either -> {
                    List<Value> values = either.map(list -> list, List::of);
                    if (!allowEmpty && values.isEmpty()) return DataResult.error(() -> "Item array cannot be empty");
                    return DataResult.success(values.isEmpty() ? EMPTY : new Ingredient(values));
                },
                ingredient -> {
                    List<Value> values = ingredient.encodedValues();
                    return values.size() == 1 ? Either.right(values.getFirst()) : Either.left(values);
                });
    }

    /** The values written for this ingredient; a custom one is written as the items it shows. */
    private List<Value> encodedValues() {
        if (custom == null) return values;
        List<Value> out = new ArrayList<>();
        // NeoForge writes a custom ingredient under its own ingredient type so it decodes back as
        // custom. Here it is written as plain items, and the codecs never produce a custom
        // ingredient.
        custom.getItems().filter(stack -> !stack.isEmpty()).forEach(stack -> out.add(new ItemValue(stack.copyWithCount(1))));
        return out;
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        List<Value> values = stacks.filter(stack -> !stack.isEmpty()).<Value>map(ItemValue::new).toList();
        return values.isEmpty() ? EMPTY : new Ingredient(values);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(new TagValue(tag)));
    }

    /** The stack's item is one of the listed items or in the tag (as the registry's tags are bound now). */
    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (custom != null) return custom.test(stack);
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack item : getItems()) {
            if (item.is(stack.getItem())) return true;
        }
        return false;
    }

    /** The matching stacks; an unbound or empty tag shows as a barrier named "Empty Tag: <id>". */
    public ItemStack[] getItems() {
        if (custom != null) return custom.getItems().toArray(ItemStack[]::new);
        List<ItemStack> out = new ArrayList<>();
        for (Value value : values) out.addAll(value.getItems());
        return out.toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return custom == null && values.isEmpty();
    }

    /** No real items: nothing at all, or only the empty-tag placeholder. */
    public boolean hasNoItems() {
        ItemStack[] items = getItems();
        if (items.length == 0) return true;
        if (items.length != 1 || !items[0].is(Items.BARRIER)) return false;
        Component name = items[0].get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().startsWith("Empty Tag: ");
    }

    public boolean isCustom() {
        return custom != null;
    }

    public ICustomIngredient getCustomIngredient() {
        return custom;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient ingredient && values.equals(ingredient.values)
                && Objects.equals(custom, ingredient.custom);
    }

    @Override
    public int hashCode() {
        return Objects.hash(values, custom);
    }

    private sealed interface Value permits ItemValue, TagValue {
        List<ItemStack> getItems();
    }

    private record ItemValue(ItemStack stack) implements Value {
        @Override
        public List<ItemStack> getItems() {
            return List.of(stack.copy());
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ItemValue value && ItemStack.matches(stack, value.stack);
        }

        @Override
        public int hashCode() {
            return ItemStack.hashItemAndComponents(stack) * 31 + stack.getCount();
        }
    }

    private record TagValue(TagKey<Item> tag) implements Value {
        @Override
        public List<ItemStack> getItems() {
            List<ItemStack> out = new ArrayList<>();
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) out.add(new ItemStack(holder));
            if (out.isEmpty()) {
                ItemStack placeholder = new ItemStack(Items.BARRIER);
                placeholder.set(DataComponents.CUSTOM_NAME, Component.literal("Empty Tag: " + tag.location()));
                out.add(placeholder);
            }
            return out;
        }
    }
}
