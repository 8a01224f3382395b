// Stand-in for AE2's GenericStack: a key with an amount, plus tag, codec and wrapped-item forms.
package appeng.api.stacks;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEItems;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public record GenericStack(AEKey what, long amount) {
    private static final String AMOUNT_FIELD = "#";

    public static final Codec<GenericStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            AEKey.CODEC.fieldOf("what").forGetter(GenericStack::what),
            Codec.LONG.fieldOf("amount").forGetter(GenericStack::amount)).apply(i, GenericStack::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, GenericStack> STREAM_CODEC =
            ByteBufCodecs.fromCodecWithRegistries(CODEC);

    /**
     * A null key throws IllegalArgumentException here, while AE2's record uses
     * Objects.requireNonNull, which throws NullPointerException.
     */
    public GenericStack {
        if (what == null) throw new IllegalArgumentException("what is null");
    }

    public static CompoundTag writeTag(HolderLookup.Provider registries, GenericStack stack) {
        if (stack == null) return new CompoundTag();
        CompoundTag tag = stack.what.toTagGeneric(registries);
        tag.putLong(AMOUNT_FIELD, stack.amount);
        return tag;
    }

    /** Null when the tag holds no readable stack. */
    public static GenericStack readTag(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return null;
        CompoundTag keyTag = tag.copy();
        keyTag.remove(AMOUNT_FIELD);
        AEKey key = AEKey.fromTagGeneric(registries, keyTag);
        return key == null ? null : new GenericStack(key, tag.getLong(AMOUNT_FIELD));
    }

    /** An item stack that carries the generic stack (AE2's wrapped generic stack item). */
    public static ItemStack wrapInItemStack(GenericStack stack) {
        if (stack == null) return ItemStack.EMPTY;
        ItemStack wrapped = new ItemStack(AEItems.WRAPPED_GENERIC_STACK.asItem());
        wrapped.set(AEComponents.WRAPPED_STACK, stack);
        return wrapped;
    }

    public static boolean isWrapped(ItemStack stack) {
        return !stack.isEmpty() && stack.is(AEItems.WRAPPED_GENERIC_STACK.asItem());
    }

    /** The carried stack of a wrapped generic stack item, else null. */
    public static GenericStack unwrapItemStack(ItemStack stack) {
        return isWrapped(stack) ? stack.get(AEComponents.WRAPPED_STACK) : null;
    }
}
