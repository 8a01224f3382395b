// Stand-in for Powah's EnergizingRecipe: items charged with energy in an energizing orb give an output.
package owmii.powah.block.energizing;

import owmii.powah.Powah;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class EnergizingRecipe implements Recipe<RecipeInput> {
    public static final RecipeType<EnergizingRecipe> TYPE = Registry.register(BuiltInRegistries.RECIPE_TYPE,
            ResourceLocation.fromNamespaceAndPath("powah", "energizing"),
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("powah", "energizing")));

    private final ItemStack output;
    private final long energy;
    private final NonNullList<Ingredient> ingredients = NonNullList.create();

    public EnergizingRecipe(ItemStack output, long energy, List<Ingredient> ingredients) {
        this.output = output.copy();
        this.energy = energy;
        this.ingredients.addAll(ingredients);
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    /** The energy after Powah's energizing ratio. */
    public long getScaledEnergy() {
        return (long) (energy * Powah.config().general.energizing_energy_ratio);
    }

    /** Every ingredient is met by a distinct non-empty stack of the input, and no stack is left over. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        List<ItemStack> stacks = new java.util.ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            if (!in.getItem(i).isEmpty()) {
                stacks.add(in.getItem(i));
            }
        }
        if (stacks.size() != ingredients.size()) {
            return false;
        }
        for (Ingredient ingredient : ingredients) {
            int found = -1;
            for (int i = 0; i < stacks.size() && found < 0; i++) {
                if (ingredient.test(stacks.get(i))) {
                    found = i;
                }
            }
            if (found < 0) {
                return false;
            }
            stacks.remove(found);
        }
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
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
    public boolean isSpecial() {
        return true;
    }

    /** Built in code here, not read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null in this stub, unlike Powah, whose energizing recipes have a serializer and load
        // from data packs.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
