// Stand-in for JEI's IRecipeCategoryRegistration: keeps the categories plugins add (getCategories).
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

public class IRecipeCategoryRegistration {
    private final IJeiHelpers helpers;
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();

    public IRecipeCategoryRegistration(IJeiHelpers helpers) {
        this.helpers = helpers;
    }

    public IJeiHelpers getJeiHelpers() {
        return helpers;
    }

    /** A second category for a recipe type already taken is refused, as JEI does. */
    public void addRecipeCategories(IRecipeCategory<?>... added) {
        for (IRecipeCategory<?> category : added) {
            if (getCategory(category.getRecipeType()).isPresent())
                throw new IllegalArgumentException("Duplicate recipe category " + category.getRecipeType());
            categories.add(category);
        }
    }

    // --- stand-in-only ---

    public List<IRecipeCategory<?>> getCategories() {
        return List.copyOf(categories);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<IRecipeCategory<T>> getCategory(RecipeType<T> type) {
        return categories.stream().filter(category -> category.getRecipeType().equals(type))
                .map(category -> (IRecipeCategory<T>) category).findFirst();
    }
}
