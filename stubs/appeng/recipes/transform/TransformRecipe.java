// Stand-in for AE2's TransformRecipe: dropped items turned into an output by an explosion or a fluid.
package appeng.recipes.transform;

import appeng.recipes.AERecipeTypes;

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
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class TransformRecipe implements Recipe<TransformRecipeInput> {
    public static final MapCodec<TransformRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC_NONEMPTY.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.output),
            TransformCircumstance.CODEC.optionalFieldOf("circumstance", TransformCircumstance.EXPLOSION)
                    .forGetter(TransformRecipe::getCircumstance))
            .apply(i, TransformRecipe::new));

    public static final RecipeSerializer<TransformRecipe> SERIALIZER = new RecipeSerializer<>() {
        @Override
        public MapCodec<TransformRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, TransformRecipe> streamCodec() {
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    };

    public final NonNullList<Ingredient> ingredients;
    public final ItemStack output;
    public final TransformCircumstance circumstance;

    public TransformRecipe(List<Ingredient> ingredients, ItemStack output, TransformCircumstance circumstance) {
        this.ingredients = NonNullList.create();
        this.ingredients.addAll(ingredients);
        this.output = output;
        this.circumstance = circumstance;
    }

    public TransformCircumstance getCircumstance() {
        return circumstance;
    }

    /** Every ingredient is matched by a different one of the input stacks. */
    @Override
    public boolean matches(TransformRecipeInput input, Level level) {
        List<ItemStack> left = new ArrayList<>(input.items());
        for (Ingredient ingredient : ingredients) {
            ItemStack found = null;
            for (ItemStack stack : left) {
                if (ingredient.test(stack)) {
                    found = stack;
                    break;
                }
            }
            if (found == null) return false;
            left.remove(found);
        }
        return true;
    }

    @Override
    public ItemStack assemble(TransformRecipeInput input, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return AERecipeTypes.TRANSFORM;
    }
}
