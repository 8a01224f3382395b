// Stand-in for AE2's AEItemKey: an item plus its data components, without a count.
package appeng.api.stacks;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class AEItemKey extends AEKey {
    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "i"), AEItemKey.class,
            Component.literal("Items")) {
        @Override
        public Codec<AEItemKey> codec() {
            return AEItemKey.CODEC;
        }
    };

    /**
     * Keys are encoded as one-item ItemStacks here, so the saved form is a plain ItemStack
     * encoding and not AE2's own id-and-components key format.
     */
    public static final Codec<AEItemKey> CODEC = ItemStack.CODEC.xmap(AEItemKey::of, AEItemKey::toStack);

    private final Item item;
    /** One item with the key's components; never handed out for change. */
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) {
        this.item = stack.getItem();
        this.stack = stack;
    }

    /** Null for an empty stack. */
    public static AEItemKey of(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return new AEItemKey(stack.copyWithCount(1));
    }

    public static AEItemKey of(ItemLike item) {
        return of(new ItemStack(item));
    }

    public static AEItemKey fromTag(HolderLookup.Provider registries, CompoundTag tag) {
        try {
            return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Item getItem() {
        return item;
    }

    public boolean is(ItemLike other) {
        return item == other.asItem();
    }

    public boolean is(TagKey<Item> tag) {
        return stack.is(tag);
    }

    public boolean matches(ItemStack other) {
        return other != null && !other.isEmpty() && ItemStack.isSameItemSameComponents(stack, other);
    }

    public ItemStack toStack() {
        return stack.copy();
    }

    public ItemStack toStack(int count) {
        return stack.copyWithCount(count);
    }

    /** The key's own one-item stack; callers must not change it. */
    public ItemStack getReadOnlyStack() {
        return stack;
    }

    public int getMaxStackSize() {
        return stack.getMaxStackSize();
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public Item getPrimaryKey() {
        return item;
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.ITEM.getKey(item);
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AEItemKey key && key.item == item
                && ItemStack.isSameItemSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() {
        // Only the item is hashed, so keys that differ only in components share a hash; AE2's key
        // hash also covers the components.
        return Objects.hashCode(item);
    }
}
