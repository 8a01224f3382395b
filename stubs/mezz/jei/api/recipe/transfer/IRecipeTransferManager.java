// Stand-in for JEI's IRecipeTransferManager: finds the transfer handler for a menu and a category.
// transfer() (stand-in-only) runs a transfer the way JEI's transfer button does.
package mezz.jei.api.recipe.transfer;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class IRecipeTransferManager {
    private final IRecipeTransferRegistration registration;

    public IRecipeTransferManager(IRecipeTransferRegistration registration) {
        this.registration = registration;
    }

    /** A handler for exactly the menu's class wins over one for a superclass; the first registered wins a tie. */
    @SuppressWarnings("unchecked")
    public <C extends AbstractContainerMenu, R> Optional<IRecipeTransferHandler<C, R>> getRecipeTransferHandler(
            C container, IRecipeCategory<R> category) {
        return (Optional<IRecipeTransferHandler<C, R>>) (Optional<?>) find(container, category.getRecipeType());
    }

    private Optional<IRecipeTransferHandler<?, ?>> find(AbstractContainerMenu container, RecipeType<?> type) {
        List<IRecipeTransferHandler<?, ?>> fitting = registration.getHandlers(type).stream()
                .filter(handler -> handler.getContainerClass().isInstance(container)).toList();
        return fitting.stream().filter(handler -> handler.getContainerClass() == container.getClass()).findFirst()
                .or(() -> fitting.stream().findFirst());
    }

    /** Stand-in-only: the outcome of transfer(); error null with a handler found means success. */
    public record Result(boolean handlerFound, IRecipeTransferError error) {
    }

    /**
     * Stand-in-only: lays the recipe out with its category, tells the listeners, and calls the handler
     * found for the menu.
     */
    public <C extends AbstractContainerMenu, R> Result transfer(C container,
            IRecipeCategory<R> category, R recipe, Player player, boolean maxTransfer, boolean doTransfer) {
        Optional<IRecipeTransferHandler<C, R>> handler = getRecipeTransferHandler(container, category);
        if (handler.isEmpty()) return new Result(false, null);
        IRecipeLayoutBuilder layout = IRecipeLayoutBuilder.setUp(category, recipe, IFocusGroup.EMPTY);
        IRecipeTransferContext<C, R> context = new IRecipeTransferContext<>(container, recipe,
                category.getRecipeType(), maxTransfer);
        for (IRecipeTransferListener listener : registration.getListeners()) listener.beforeRecipeTransfer(context);
        return new Result(true, handler.get().transferRecipe(container, recipe, layout.getSlotsView(), player,
                maxTransfer, doTransfer));
    }
}
