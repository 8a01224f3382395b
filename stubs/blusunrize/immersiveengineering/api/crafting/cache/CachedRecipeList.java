// Stand-in for Immersive Engineering's CachedRecipeList: the recipes of one type in a level, with a count of recipe reloads.
package blusunrize.immersiveengineering.api.crafting.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CachedRecipeList<R extends Recipe<?>> {
    /** The recipe collection last seen per manager; a new collection counts as a reload. */
    private static final Map<RecipeManager, Collection<?>> SEEN = Collections.synchronizedMap(new WeakHashMap<>());
    private static int reloadCount;

    private final Supplier<RecipeType<R>> type;

    public CachedRecipeList(Supplier<RecipeType<R>> type) {
        this.type = type;
    }

    public static int getReloadCount() {
        return reloadCount;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<RecipeHolder<R>> getRecipes(Level level) {
        RecipeManager manager = level.getRecipeManager();
        Collection<?> recipes = manager.getRecipes();
        Collection<?> previous = SEEN.put(manager, recipes);
        if (previous != null && previous != recipes) reloadCount++;
        return (List<RecipeHolder<R>>) (List) manager.getAllRecipesFor((RecipeType) type.get());
    }
}
