/*
 * A recipe record holding the input ingredients, the ingredients read from "keep", and a result
 * stack, registered under its own "ae2mm:anvil" recipe type and serializer. Matching is handed to
 * WorldRecipes.matchAnvil, so this record only carries data and plugs it into the game's recipe
 * system. register must attach both deferred registers to the mod bus before getType or
 * getSerializer can resolve their suppliers. The same map codec drives both JSON loading and
 * network sync.
 */
package com.zendetor.world;

import com.zendetor.processing.RecipeMaterials;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public record AnvilRecipe(List<Ingredient> ingredients,
        List<Ingredient> catalysts, ItemStack result) implements Recipe<RecipeInput> {
    private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(
            Registries.RECIPE_TYPE, "ae2mm");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(
            Registries.RECIPE_SERIALIZER, "ae2mm");
    /**
     * TYPE and SERIALIZER are deferred suppliers whose get() only works after register has
     * attached the registers and registration has run.
     */
    private static final Supplier<RecipeType<AnvilRecipe>> TYPE = TYPES.register("anvil",
            () -> new RecipeType<>() {});
    private static final Supplier<RecipeSerializer<AnvilRecipe>> SERIALIZER = SERIALIZERS.register(
            "anvil", Serializer::new);

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        SERIALIZERS.register(bus);
    }

    @Override
    public boolean matches(RecipeInput in, Level level) {
        return WorldRecipes.matchAnvil(this, in);
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider lookup) {
        // Returns a copy so a caller that changes the crafted stack cannot change the recipe's
        // stored result.
        return result.copy();
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider lookup) {
        // Hands out the stored stack itself, so callers must not change it.
        return result;
    }

    @Override
    public boolean canCraftInDimensions(int w, int h) {
        // Always false, so no crafting grid of any size can hold this recipe.
        return false;
    }

    @Override
    public boolean isSpecial() {
        // Marking it special keeps it out of the recipe book.
        return true;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE.get();
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER.get();
    }

    static final class Serializer implements RecipeSerializer<AnvilRecipe> {
        /**
         * "input" takes one ingredient or a list of at most 9, "keep" is optional (0 to 9 entries,
         * empty list when absent), and "output" is a full item stack; empty ingredients are
         * rejected in both lists.
         */
        static final MapCodec<AnvilRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                RecipeMaterials.listOrSingle(Ingredient.CODEC_NONEMPTY, 9)
                        .fieldOf("input").forGetter(AnvilRecipe::ingredients),
                Ingredient.CODEC_NONEMPTY.listOf(0, 9).optionalFieldOf("keep", List.of())
                        .forGetter(AnvilRecipe::catalysts),
                ItemStack.CODEC.fieldOf("output").forGetter(AnvilRecipe::result))
                .apply(i, AnvilRecipe::new));

        @Override
        public MapCodec<AnvilRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, AnvilRecipe> streamCodec() {
            // Network packets reuse the JSON codec through a registry-aware wrapper, so client and
            // server stay in one format.
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    }
}
