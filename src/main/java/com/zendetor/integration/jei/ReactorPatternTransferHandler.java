/*
 * Turns a reactor display recipe into AE2 generic stacks and writes them into the processing
 * pattern of an encoding terminal menu. transferRecipe first rejects recipes that fail fits() or
 * need more processing slots than the menu has. It then turns every input cell into a list of
 * GenericStack alternatives and every output cell into one chosen GenericStack, using the static
 * stack converter for both. The same checks run whether or not doTransfer is set, and
 * EncodingHelper is only called when it is true, so JEI can ask for a dry run first.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.integration.modules.itemlists.EncodingHelper;
import appeng.menu.me.items.PatternEncodingTermMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.MethodsReturnNonnullByDefault;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * Encodes a reactor recipe into the processing pattern of an AE2 pattern
 * encoding terminal. Also used as the shared core of the Tianshu and wireless
 * handlers.
 */
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
public final class ReactorPatternTransferHandler
        implements IRecipeTransferHandler<PatternEncodingTermMenu, ReactorProcessingJeiRecipe> {
    private final IRecipeTransferHandlerHelper helper;

    public ReactorPatternTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
    }

    @Override
    public Class<PatternEncodingTermMenu> getContainerClass() {
        return PatternEncodingTermMenu.class;
    }

    @Override
    public Optional<MenuType<PatternEncodingTermMenu>> getMenuType() {
        return Optional.of(PatternEncodingTermMenu.TYPE);
    }

    @Override
    public RecipeType<ReactorProcessingJeiRecipe> getRecipeType() {
        return ReactorJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(PatternEncodingTermMenu container,
            ReactorProcessingJeiRecipe recipe, IRecipeSlotsView recipeSlots, Player player,
            boolean maxTransfer, boolean doTransfer) {
        // An internal error is returned when the grid cannot show the recipe or the menu has fewer
        // processing input or output slots than the recipe has cells.
        if (!recipe.fits()
                || recipe.inputs().size() > container.getProcessingInputSlots().length
                || recipe.outputs().size() > container.getProcessingOutputSlots().length) {
            return helper.createInternalError();
        }

        var inputs = new ArrayList<List<GenericStack>>();
        var outputs = new ArrayList<GenericStack>();
        for (var cell : recipe.inputs()) {
            // Every alternative of an input cell is kept, in order, as the list handed to the
            // encoder for that input.
            var stacks = cell.alternatives().stream().map(ReactorPatternTransferHandler::stack).toList();
            // One unconvertible alternative, such as an empty stack, a non-item, non-fluid object
            // or a zero amount, fails the whole transfer with the waiting tooltip instead of being
            // dropped.
            if (stacks.contains(null)) return unavailable();
            inputs.add(stacks);
        }

        // Output slot views are paired with output cells by index, and the guard below skips cells
        // that have no matching view.
        var outputSlots = recipeSlots.getSlotViews(RecipeIngredientRole.OUTPUT);
        for (var index = 0; index < recipe.outputs().size(); index++) {
            var stacks = recipe.outputs().get(index).alternatives().stream()
                    .map(ReactorPatternTransferHandler::stack).toList();
            if (stacks.contains(null)) return unavailable();
            // Unlike inputs, each output is encoded as exactly one stack, and the first
            // alternative is the default.
            var selected = stacks.getFirst();
            // Prefer the variant JEI is currently showing in the output slot
            if (index < outputSlots.size()) {
                var displayed = outputSlots.get(index).getDisplayedIngredient()
                        .map(stack -> stack(stack.getIngredient()))
                        .orElse(null);
                // displayed is null when nothing is shown or the shown ingredient does not
                // convert, and stacks holds no null at this point, so the first alternative is
                // kept in that case.
                if (stacks.contains(displayed)) selected = displayed;
            }
            outputs.add(selected);
        }

        if (doTransfer) {
            EncodingHelper.encodeProcessingRecipe(container, inputs, outputs);
        }
        // A null return tells JEI the transfer is valid.
        return null;
    }

    private IRecipeTransferError unavailable() {
        return helper.createUserErrorWithTooltip(Component.translatable("gui.ae2mm.factory.waiting_recipe"));
    }

    @Nullable
    private static GenericStack stack(Object ingredient) {
        AEKey key;
        long amount;
        if (ingredient instanceof ItemStack stack && !stack.isEmpty()) {
            key = AEItemKey.of(stack);
            amount = stack.getCount();
        } else if (ingredient instanceof FluidStack stack && !stack.isEmpty()) {
            key = AEFluidKey.of(stack);
            amount = stack.getAmount();
        } else {
            return null;
        }
        return key == null || amount <= 0 ? null : new GenericStack(key, amount);
    }
}
