// Stand-in for AE2's InscriberRecipes: finds the inscriber recipe for a middle item and two plates (name press included).
package appeng.blockentity.misc;

import appeng.core.definitions.AEItems;
import appeng.recipes.AERecipeTypes;
import appeng.recipes.handlers.InscriberProcessType;
import appeng.recipes.handlers.InscriberRecipe;


import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class InscriberRecipes {
    private InscriberRecipes() {
    }

    public static Iterable<RecipeHolder<InscriberRecipe>> getRecipes(Level level) {
        return level.getRecipeManager().getAllRecipesFor(AERecipeTypes.INSCRIBER);
    }

    /** The recipe for the items, plates in either order; a name press renames the middle item. Null for none. */
    public static InscriberRecipe findRecipe(Level level, ItemStack input, ItemStack plateA, ItemStack plateB,
            boolean supportsNamePress) {
        if (input.isEmpty()) return null;
        if (supportsNamePress) {
            boolean pressA = AEItems.NAME_PRESS.is(plateA);
            boolean pressB = AEItems.NAME_PRESS.is(plateB);
            // This stub takes the name press path when either plate is a name press, whatever the
            // other plate holds, while AE2 also needs the other plate to be empty or a name press.
            if (pressA || pressB) return makeNamePressRecipe(input, plateA, plateB, pressA, pressB);
        }
        for (RecipeHolder<InscriberRecipe> holder : getRecipes(level)) {
            InscriberRecipe recipe = holder.value();
            if (!recipe.getMiddleInput().test(input)) continue;
            if (recipe.getTopOptional().test(plateA) && recipe.getBottomOptional().test(plateB)
                    || recipe.getTopOptional().test(plateB) && recipe.getBottomOptional().test(plateA)) {
                return recipe;
            }
        }
        return null;
    }

    /** Copies the middle item with the name written on the press(es). */
    private static InscriberRecipe makeNamePressRecipe(ItemStack input, ItemStack plateA, ItemStack plateB,
            boolean pressA, boolean pressB) {
        StringBuilder name = new StringBuilder();
        if (pressA) appendName(name, plateA);
        if (pressB) appendName(name, plateB);
        ItemStack output = input.copyWithCount(1);
        if (!name.isEmpty()) output.set(DataComponents.CUSTOM_NAME, Component.literal(name.toString()));
        return new InscriberRecipe(Ingredient.of(input.getItem()), output,
                plateA.isEmpty() ? Ingredient.EMPTY : Ingredient.of(plateA.getItem()),
                plateB.isEmpty() ? Ingredient.EMPTY : Ingredient.of(plateB.getItem()), InscriberProcessType.INSCRIBE);
    }

    private static void appendName(StringBuilder name, ItemStack press) {
        Component custom = press.get(DataComponents.CUSTOM_NAME);
        if (custom == null) return;
        if (!name.isEmpty()) name.append(' ');
        name.append(custom.getString());
    }
}
