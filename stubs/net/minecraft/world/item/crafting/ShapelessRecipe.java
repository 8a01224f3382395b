// Stand-in for Minecraft's ShapelessRecipe: a crafting recipe whose ingredients may sit anywhere in the grid.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(String group, CraftingBookCategory category, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    @Override
    public String getGroup() {
        return group;
    }

    @Override
    public CraftingBookCategory category() {
        return category;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width * height >= ingredients.size();
    }

    /** Every ingredient takes a different stack of the grid, and no stack is left over. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            if (!input.getItem(i).isEmpty()) stacks.add(input.getItem(i));
        }
        int[] owner = new int[stacks.size()];
        java.util.Arrays.fill(owner, -1);
        for (int ingredient = 0; ingredient < ingredients.size(); ingredient++) {
            if (!assign(ingredient, stacks, owner, new boolean[stacks.size()])) return false;
        }
        return true;
    }

    private boolean assign(int ingredient, List<ItemStack> stacks, int[] owner, boolean[] seen) {
        for (int stack = 0; stack < stacks.size(); stack++) {
            if (seen[stack] || !ingredients.get(ingredient).test(stacks.get(stack))) continue;
            seen[stack] = true;
            if (owner[stack] < 0 || assign(owner[stack], stacks, owner, seen)) {
                owner[stack] = ingredient;
                return true;
            }
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        /** "group", "category", "result" and 1 to 9 "ingredients". */
        private static final MapCodec<ShapelessRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(recipe -> recipe.group),
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(recipe -> recipe.category),
                ItemStack.CODEC.fieldOf("result").forGetter(recipe -> recipe.result),
                Ingredient.CODEC_NONEMPTY.listOf(1, 9).fieldOf("ingredients").forGetter(recipe -> recipe.ingredients))
                .apply(i, (group, category, result, ingredients) -> {
                    NonNullList<Ingredient> list = NonNullList.create();
                    list.addAll(ingredients);
                    return new ShapelessRecipe(group, category, result, list);
                }));
        /**
         * Over the network this sends the data codec's output, carried with registry access,
         * unlike Minecraft, whose shapeless serializer writes the group, category, ingredient
         * count, each ingredient and the result one by one.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC =
                ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());

        @Override
        public MapCodec<ShapelessRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
