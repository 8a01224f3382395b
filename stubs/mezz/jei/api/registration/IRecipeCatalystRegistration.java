// Stand-in for JEI's IRecipeCatalystRegistration: keeps the catalysts added per recipe type.
// Each catalyst is a CATALYST slot with its ingredients and any custom renderer (getCatalysts).
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class IRecipeCatalystRegistration {
    private final Map<RecipeType<?>, List<IRecipeSlotBuilder>> catalysts = new LinkedHashMap<>();

    public void addRecipeCatalyst(ItemLike item, RecipeType<?>... types) {
        addRecipeCatalyst(new ItemStack(item), types);
    }

    public void addRecipeCatalyst(ItemStack stack, RecipeType<?>... types) {
        for (RecipeType<?> type : types) {
            addRecipeCatalyst(type, ingredients -> ingredients.addItemStack(stack.copy()));
        }
    }

    public void addRecipeCatalyst(RecipeType<?> type, Consumer<IIngredientAcceptor<?>> ingredients) {
        IRecipeSlotBuilder slot = new IRecipeSlotBuilder(RecipeIngredientRole.CATALYST, 0, 0);
        ingredients.accept(slot);
        catalysts.computeIfAbsent(type, key -> new ArrayList<>()).add(slot);
    }

    // --- stand-in-only ---

    public List<RecipeType<?>> getRecipeTypes() {
        return List.copyOf(catalysts.keySet());
    }

    public List<IRecipeSlotBuilder> getCatalysts(RecipeType<?> type) {
        return List.copyOf(catalysts.getOrDefault(type, List.of()));
    }

    /** The item stacks of every catalyst of the type, in order. */
    public List<ItemStack> getCatalystItems(RecipeType<?> type) {
        return getCatalysts(type).stream().flatMap(slot -> slot.getItemStacks().stream()).toList();
    }
}
