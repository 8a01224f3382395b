// Stand-in for Minecraft's PotionContents: the potion a bottle (or arrow) holds.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Only the potion is held here; Minecraft's record also holds a custom colour and custom effects,
 * which its codec reads too.
 */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());
    private static final Codec<Holder<Potion>> POTION_CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> {
                Potions.bootstrap();
                return BuiltInRegistries.POTION.getHolder(ResourceKey.create(Registries.POTION, id))
                        .<DataResult<Holder<Potion>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown potion " + id));
            },
            holder -> holder.unwrapKey().orElseThrow().location());
    /** {potion: id}. */
    public static final Codec<PotionContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            POTION_CODEC.optionalFieldOf("potion").forGetter(PotionContents::potion))
            .apply(i, PotionContents::new));

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion));
    }

    public boolean is(Holder<Potion> other) {
        return potion.isPresent() && potion.get().value() == other.value();
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionContents contents
                && potion.map(Holder::value).equals(contents.potion.map(Holder::value));
    }

    @Override
    public int hashCode() {
        return potion.map(Holder::value).hashCode();
    }
}
