// Stand-in for Ex Deorum's SieveRecipe: a material sifted through a mesh into a random amount of the result.
package thedarkcolour.exdeorum.recipe.sieve;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

import thedarkcolour.exdeorum.recipe.ProbabilityRecipe;

public class SieveRecipe extends ProbabilityRecipe {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("exdeorum", "sieve");
    public static final RecipeType<SieveRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<SieveRecipe>simple(ID));

    /** The meshes this drop happens on. */
    public final Ingredient mesh;
    /** Only when sifting by hand, not in machines. */
    public final boolean byHandOnly;
    /** The material is matched with its data components. */
    public final boolean dependsOnNbt;

    public SieveRecipe(Ingredient ingredient, Ingredient mesh, ItemStack result, NumberProvider resultAmount,
            boolean byHandOnly, boolean dependsOnNbt) {
        super(ingredient, result, resultAmount);
        this.mesh = mesh;
        this.byHandOnly = byHandOnly;
        this.dependsOnNbt = dependsOnNbt;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
