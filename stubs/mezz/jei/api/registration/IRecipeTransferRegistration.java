// Stand-in for JEI's IRecipeTransferRegistration: keeps transfer handlers per recipe type and listeners.
// Read back with getHandlers / getListeners.
package mezz.jei.api.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IRecipeTransferListener;

import net.minecraft.world.inventory.AbstractContainerMenu;

public class IRecipeTransferRegistration {
    /** Stand-in-only: one registered handler and the recipe type it was registered for. */
    public record Entry(IRecipeTransferHandler<?, ?> handler, RecipeType<?> recipeType) {
    }

    private final IRecipeTransferHandlerHelper helper;
    private final List<Entry> handlers = new ArrayList<>();
    private final List<IRecipeTransferListener> listeners = new ArrayList<>();

    public IRecipeTransferRegistration() {
        this(new IRecipeTransferHandlerHelper());
    }

    public IRecipeTransferRegistration(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    public IRecipeTransferHandlerHelper getTransferHelper() {
        return helper;
    }

    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
            RecipeType<R> recipeType) {
        handlers.add(new Entry(handler, recipeType));
    }

    public void addRecipeTransferListener(IRecipeTransferListener listener) {
        listeners.add(listener);
    }

    // --- stand-in-only ---

    public List<Entry> getHandlers() {
        return List.copyOf(handlers);
    }

    public List<IRecipeTransferHandler<?, ?>> getHandlers(RecipeType<?> recipeType) {
        return handlers.stream().filter(entry -> entry.recipeType().equals(recipeType))
                .<IRecipeTransferHandler<?, ?>>map(Entry::handler).toList();
    }

    public List<IRecipeTransferListener> getListeners() {
        return List.copyOf(listeners);
    }
}
