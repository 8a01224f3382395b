/*
 * A shapeless crafting recipe type, registered as ae2mm:fixed_binding, that behaves like the
 * vanilla shapeless recipe except that an ae2:guide item in the grid is handed back instead of
 * used up. Its serializer reuses the vanilla shapeless codecs: decoding wraps the parsed recipe in
 * this class, and encoding passes it straight through because it is itself a ShapelessRecipe.
 * register must be called with the mod event bus so the serializer exists before recipes are
 * loaded.
 */
package com.zendetor.processing;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class FixedBindingRecipe extends ShapelessRecipe {
    private static final ResourceLocation GUIDE = ResourceLocation.parse("ae2:guide");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "ae2mm");
    private static final DeferredHolder<RecipeSerializer<?>, Serializer> SERIALIZER = SERIALIZERS.register("fixed_binding", Serializer::new);

    public static void register(IEventBus bus) {
        SERIALIZERS.register(bus);
    }

    private FixedBindingRecipe(ShapelessRecipe base) {
        // Copies the group, category, result and ingredients of the decoded base recipe.
        super(base.getGroup(), base.category(), base.getResultItem(null), base.getIngredients());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER.get();
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Starts from the default remainders, then overrides only the slots that hold a guide.
        NonNullList<ItemStack> remaining = super.getRemainingItems(input);
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (!stack.isEmpty() && GUIDE.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                // Leaving a single copy with its components in the slot offsets the one item that
                // crafting takes, so the guide stays in the grid.
                remaining.set(slot, stack.copyWithCount(1));
            }
        }
        return remaining;
    }

    public static final class Serializer implements RecipeSerializer<FixedBindingRecipe> {
        private static final ShapelessRecipe.Serializer BASE = new ShapelessRecipe.Serializer();

        @Override
        public MapCodec<FixedBindingRecipe> codec() {
            return BASE.codec().xmap(FixedBindingRecipe::new, recipe -> recipe);
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, FixedBindingRecipe> streamCodec() {
            return BASE.streamCodec().map(FixedBindingRecipe::new, recipe -> recipe);
        }
    }
}
