/*
 * Defines a recipe type and serializer, registered under the ae2mm namespace, whose recipes carry
 * a display page and a list of item costs instead of producing anything. Costs are decoded through
 * the shared material stack codec and must be items, and pages are written as the strings 001 to
 * 003. The recipe matches no input and returns empty results, so StructureUnlocks only reads it
 * from the recipe manager as price data. register must be given the event bus for TYPE and the
 * serializer to be populated.
 */
package com.zendetor.structure;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.processing.RecipeMaterials;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data-driven unlock fee; this recipe intentionally produces no item. */
public record StructureUnlockRecipe(int page,
        List<Cost> materials) implements Recipe<RecipeInput> {
    public record Cost(Item item, int count) {
        /**
         * Converts each decoded generic stack into a Cost, rejecting non-item keys such as fluids,
         * and narrows the long amount to int; encoding turns the Cost back into an item stack.
         */
        private static final Codec<Cost> CODEC = RecipeMaterials.STACK.comapFlatMap(stack -> {
            var key = stack.what();
            return key instanceof AEItemKey itemKey ?
                    DataResult.success(new Cost(itemKey.getItem(), (int) stack.amount())) :
                    DataResult.error(() -> "Structure unlock only accepts items");
        }, cost -> new GenericStack(AEItemKey.of(cost.item()), cost.count()));
    }
    private static final DeferredRegister<RecipeType<?>> TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "ae2mm");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "ae2mm");
    public static final Supplier<RecipeType<StructureUnlockRecipe>> TYPE = TYPES.register("unlock",
            () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("ae2mm", "unlock")));
    private static final Supplier<RecipeSerializer<StructureUnlockRecipe>> SERIALIZER = SERIALIZERS
            .register("unlock", Serializer::new);

    /**
     * Accepts only the exact strings 001, 002 and 003 and maps them to 1 to 3; encoding prefixes
     * 00, so page 2 is written as 002.
     */
    private static final Codec<Integer> PAGE = Codec.STRING.comapFlatMap(value ->
            switch (value) {
                case "001" -> DataResult.success(1);
                case "002" -> DataResult.success(2);
                case "003" -> DataResult.success(3);
                default -> DataResult.error(() -> "Use display page 001, 002 or 003");
            }, value -> "00" + value);
    /**
     * Page and items are both required fields; items accepts either a single cost or a list, and
     * the shared helper also receives 64.
     */
    private static final MapCodec<StructureUnlockRecipe> CODEC = RecordCodecBuilder.mapCodec(i ->
            i.group(
                    PAGE.fieldOf("page").forGetter(StructureUnlockRecipe::page),
                    RecipeMaterials.listOrSingle(Cost.CODEC, 64)
                            .fieldOf("items")
                            .forGetter(StructureUnlockRecipe::materials))
                    .apply(i, StructureUnlockRecipe::new));

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        SERIALIZERS.register(bus);
    }

    @Override public RecipeSerializer<?> getSerializer() { return SERIALIZER.get(); }
    @Override public RecipeType<?> getType() { return TYPE.get(); }
    /**
     * Never matching and refusing every grid size keep it out of crafting, and isSpecial keeps it
     * out of the recipe book.
     */
    @Override public boolean matches(RecipeInput input, Level level) { return false; }
    @Override public boolean canCraftInDimensions(int width, int height) { return false; }
    @Override public boolean isSpecial() { return true; }
    @Override public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    private static final class Serializer implements RecipeSerializer<StructureUnlockRecipe> {
        @Override public MapCodec<StructureUnlockRecipe> codec() { return CODEC; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, StructureUnlockRecipe> streamCodec() {
            // Network sync reuses the same map codec with registry access, so data files and
            // packets share one format.
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    }
}
