/*
 * Turns recipe material entries into AE `GenericStack`s and writes them back out. Three input
 * forms are accepted: a compact string such as "4_minecraft:iron_ingot" (optionally prefixed with
 * "fluid:" or "chemical:"), a `FluidStack` object, or an item object with id, count and
 * components. Every decode path ends in `valid`, which rejects a null key or a count below one.
 * Encoding writes item keys as item objects and fluid keys as `FluidStack`s. Any other key is
 * written as a count-prefixed "chemical:" string, which `parse` can read back.
 */
package com.zendetor.processing;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.integration.FactoryChemicalKeys;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

/** Shared codec for AE stack inputs used by machine processing recipes. */
public final class RecipeMaterials {
    /**
     * The leading count and its underscore are optional: "4_minecraft:iron_ingot" gives group 1 =
     * "4" and group 2 = "minecraft:iron_ingot", while "minecraft:iron_ingot" leaves group 1 null
     * because "iron" does not begin with digits.
     */
    private static final Pattern QUANTITY = Pattern.compile("^(?:(\\d+)_)?(.+)$");
    /**
     * An empty string stands for no ID in both directions; any other string must parse as a
     * `ResourceLocation`, or decoding fails with that error.
     */
    public static final Codec<Optional<ResourceLocation>> OPTIONAL_ID =
            Codec.STRING.comapFlatMap(value -> value.isEmpty()
                    ? DataResult.success(Optional.empty())
                    : ResourceLocation.read(value).map(Optional::of),
                    optional -> optional.map(ResourceLocation::toString).orElse(""));
    /**
     * Alternatives are tried in order: string, then fluid object, then item object. For item
     * objects, air maps to a null key so `valid` rejects it, and the key is built from a one-item
     * stack so it keeps the components while the amount comes from `count`.
     */
    public static final Codec<GenericStack> STACK = Codec.either(Codec.STRING, Codec.either(FluidStack.CODEC, ItemValue.CODEC))
            .comapFlatMap(value -> value.map(RecipeMaterials::parse, stack -> stack.map(fluid -> valid(AEFluidKey.of(fluid), fluid.getAmount()),
                    item -> valid(item.item() == Items.AIR ? null
                            : AEItemKey.of(new ItemStack(item.item().builtInRegistryHolder(), 1, item.components())), item.count()))),
                    RecipeMaterials::encode);

    private RecipeMaterials() {}

    /**
     * Accepts either a list of 1 to max entries or a bare single entry, which is wrapped with
     * `List.of`; encoding always writes the list form.
     */
    public static <T> Codec<List<T>> listOrSingle(Codec<T> contents, int max) {
        return Codec.either(contents.listOf(1, max), contents).xmap(value -> value.map(list -> list, List::of), Either::left);
    }

    private static DataResult<GenericStack> parse(String value) {
        Matcher matcher = QUANTITY.matcher(value.strip());
        if (!matcher.matches()) return DataResult.error(() -> "Expected an item ID or a quantity such as '4_minecraft:iron_ingot'");
        int count;
        try {
            // A count too large for an int, such as "99999999999_minecraft:stone", throws here; a
            // count of 0 passes this step and is rejected later by `valid`.
            count = matcher.group(1) == null ? 1 : Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ex) {
            return DataResult.error(() -> "Recipe quantity is out of range: " + value);
        }
        String token = matcher.group(2);
        // The prefix is removed before the ID is read, so "fluid:minecraft:water" looks up
        // "minecraft:water" in the fluid registry, and an unprefixed token is looked up as an
        // item.
        String kind = token.startsWith("fluid:") ? "fluid:" : token.startsWith("chemical:") ? "chemical:" : "";
        return ResourceLocation.read(token.substring(kind.length())).flatMap(id -> {
            var key = switch (kind) {
                case "fluid:" -> BuiltInRegistries.FLUID.getOptional(id).filter(fluid -> fluid != Fluids.EMPTY).<AEKey>map(AEFluidKey::of).orElse(null);
                // Without both required mods loaded the key stays null, so the token is reported
                // as an unknown material.
                case "chemical:" -> isMekanismLoaded() ? FactoryChemicalKeys.key(id) : null;
                default -> BuiltInRegistries.ITEM.getOptional(id).filter(item -> item != Items.AIR)
                        .<AEKey>map(AEItemKey::of).orElse(null);
            };
            return key == null ? DataResult.error(() -> "Unknown recipe material: " + token) : valid(key, count);
        });
    }

    private static DataResult<GenericStack> valid(AEKey key, int count) {
        return key == null || count < 1
                ? DataResult.error(() -> "Recipe materials must be nonempty and have a positive quantity")
                : DataResult.success(new GenericStack(key, count));
    }

    private static Either<String, Either<FluidStack, ItemValue>> encode(GenericStack stack) {
        // The amount is cast to int, and the components come from the key's own stack, so they
        // round-trip with the item object form.
        if (stack.what() instanceof AEItemKey item) return Either.right(Either.right(new ItemValue(item.getItem(), (int) stack.amount(),
                item.toStack().getComponentsPatch())));
        if (stack.what() instanceof AEFluidKey fluid) return Either.right(Either.left(fluid.toStack((int) stack.amount())));
        // A chemical of amount 250 is written as "250_chemical:" followed by its ID.
        return Either.left(stack.amount() + "_chemical:" + stack.what().getId());
    }

    private static boolean isMekanismLoaded() {
        // `ModList.get()` is checked for null before use so that `parse` runs without throwing
        // when no mod list is available.
        return ModList.get() != null
                && ModList.get().isLoaded("mekanism")
                && ModList.get().isLoaded("appmek");
    }

    private record ItemValue(Item item, int count, DataComponentPatch components) {
        /**
         * `count` defaults to 1 and must be at least 1; `components` defaults to an empty patch.
         */
        private static final Codec<ItemValue> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemValue::item),
                Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1).forGetter(ItemValue::count),
                DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemValue::components))
                .apply(instance, ItemValue::new));
    }
}
