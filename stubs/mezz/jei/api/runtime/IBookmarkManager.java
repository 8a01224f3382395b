// Stand-in for JEI's IBookmarkManager: the bookmarked ingredients, in the order added (getBookmarks).
package mezz.jei.api.runtime;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

public class IBookmarkManager {
    private final List<ITypedIngredient<?>> bookmarks = new ArrayList<>();

    /** False when it is already bookmarked. */
    public boolean add(ITypedIngredient<?> ingredient) {
        if (contains(ingredient)) return false;
        return bookmarks.add(ingredient);
    }

    public boolean contains(ITypedIngredient<?> ingredient) {
        return bookmarks.contains(ingredient);
    }

    // --- stand-in-only ---

    public List<ITypedIngredient<?>> getBookmarks() {
        return List.copyOf(bookmarks);
    }
}
