// Stand-in for AE2's InscriberRecipe: middle input, optional top and bottom inputs, output and process type.
package appeng.recipes.handlers;

import appeng.recipes.AERecipeTypes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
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

public class InscriberRecipe implements Recipe<RecipeInput> {
    /**
     * This codec reads middle, top and bottom as flat fields next to result, while AE2 nests them
     * inside an "ingredients" object, so recipe files written for AE2 do not decode with this
     * stub.
     */
    public static final MapCodec<InscriberRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Ingredient.CODEC.fieldOf("middle").forGetter(InscriberRecipe::getMiddleInput),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.output),
            Ingredient.CODEC.optionalFieldOf("top", Ingredient.EMPTY).forGetter(InscriberRecipe::getTopOptional),
            Ingredient.CODEC.optionalFieldOf("bottom", Ingredient.EMPTY).forGetter(InscriberRecipe::getBottomOptional),
            Codec.STRING.xmap(name -> InscriberProcessType.valueOf(name.toUpperCase(java.util.Locale.ROOT)),
                    type -> type.name().toLowerCase(java.util.Locale.ROOT))
                    .optionalFieldOf("mode", InscriberProcessType.INSCRIBE).forGetter(InscriberRecipe::getProcessType))
            .apply(i, InscriberRecipe::new));

    public static final RecipeSerializer<InscriberRecipe> SERIALIZER = new RecipeSerializer<>() {
        @Override
        public MapCodec<InscriberRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, InscriberRecipe> streamCodec() {
            return ByteBufCodecs.fromCodecWithRegistries(CODEC.codec());
        }
    };

    private final Ingredient middleInput;
    private final ItemStack output;
    private final Ingredient topOptional;
    private final Ingredient bottomOptional;
    private final InscriberProcessType processType;

    public InscriberRecipe(Ingredient middleInput, ItemStack output, Ingredient topOptional, Ingredient bottomOptional,
            InscriberProcessType processType) {
        this.middleInput = middleInput;
        this.output = output;
        this.topOptional = topOptional;
        this.bottomOptional = bottomOptional;
        this.processType = processType;
    }

    public Ingredient getMiddleInput() {
        return middleInput;
    }

    public Ingredient getTopOptional() {
        return topOptional;
    }

    public Ingredient getBottomOptional() {
        return bottomOptional;
    }

    public InscriberProcessType getProcessType() {
        return processType;
    }

    public ItemStack getResultItem() {
        return output;
    }

    /** Inscriber recipes are looked up by InscriberRecipes, not matched against a plain input. */
    @Override
    public boolean matches(RecipeInput input, Level level) {
        return false;
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return output.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return output;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        ingredients.add(topOptional);
        ingredients.add(middleInput);
        ingredients.add(bottomOptional);
        return ingredients;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> getType() {
        return AERecipeTypes.INSCRIBER;
    }
}
