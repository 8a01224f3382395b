/*
 * Encodes a factory processing recipe shown in JEI into the pattern encoding terminal.
 * transferRecipe first rejects recipes that fail fits() or need more input or output cells than
 * the terminal has. It then turns every ingredient alternative into an AE GenericStack through
 * stack(), and any alternative that cannot be converted stops the transfer with a tooltip error.
 * Inputs keep all alternatives per cell, while each output keeps one stack. Encoding happens only
 * when doTransfer is true, and a null return tells JEI the transfer is possible.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.integration.modules.itemlists.EncodingHelper;
import appeng.menu.me.items.PatternEncodingTermMenu;

import com.zendetor.integration.FactoryChemicalKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import mekanism.api.chemical.ChemicalStack;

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

@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
public final class FactoryPatternTransferHandler implements IRecipeTransferHandler<PatternEncodingTermMenu, FactoryProcessingJeiRecipe> {
    private final IRecipeTransferHandlerHelper helper;

    public FactoryPatternTransferHandler(IRecipeTransferHandlerHelper helper) {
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
    public RecipeType<FactoryProcessingJeiRecipe> getRecipeType() {
        return FactoryJeiPlugin.PROCESSING_TYPE;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(
        PatternEncodingTermMenu menu,
        FactoryProcessingJeiRecipe recipe,
        IRecipeSlotsView slots,
        Player player,
        boolean maxTransfer,
        boolean doTransfer
    ) {
        // Called before any check, so it sees every invocation, including those made with
        // doTransfer false.
        FactoryTransferDiagnostics.handler(menu, recipe, doTransfer);
        if (!recipe.fits() || recipe.inputs().size() > menu.getProcessingInputSlots().length
            || recipe.outputs().size() > menu.getProcessingOutputSlots().length) {
            // Reported as an internal error rather than a tooltip error for the player.
            return helper.createInternalError();
        }

        List<List<GenericStack>> inputs = new ArrayList<>();
        List<GenericStack> outputs = new ArrayList<>();

        for (var cell : recipe.inputs()) {
            List<GenericStack> alternatives = cell.alternatives().stream()
                .map(FactoryPatternTransferHandler::stack)
                .toList();
            // stack() yields null for empty stacks, unsupported types, keyless chemicals or
            // amounts of zero or less; a single such alternative makes the whole recipe
            // unavailable.
            if (alternatives.contains(null)) {
                return unavailable();
            }
            inputs.add(alternatives);
        }

        var outputSlots = slots.getSlotViews(RecipeIngredientRole.OUTPUT);
        for (int i = 0; i < recipe.outputs().size(); i++) {
            List<GenericStack> alternatives = recipe.outputs().get(i).alternatives().stream()
                .map(FactoryPatternTransferHandler::stack)
                .toList();
            if (alternatives.contains(null)) {
                return unavailable();
            }

            // Defaults to the first alternative; fits() has already ruled out empty cells, so
            // getFirst has an element.
            GenericStack output = alternatives.getFirst();
            // Prefer the output variant JEI currently displays when it is one of the cell's alternatives.
            if (i < outputSlots.size()) {
                var displayed = outputSlots.get(i).getDisplayedIngredient()
                    .map(view -> stack(view.getIngredient()))
                    .orElse(null);
                // displayed is null when nothing is shown or it cannot be converted; nulls were
                // rejected above, so contains is false then and the default stays.
                if (alternatives.contains(displayed)) {
                    output = displayed;
                }
            }
            outputs.add(output);
        }

        if (doTransfer) {
            EncodingHelper.encodeProcessingRecipe(menu, inputs, outputs);
            FactoryTransferDiagnostics.sent(recipe);
        }
        return null;
    }

    /**
     * A user error with a tooltip, unlike the internal error used for recipes that do not fit.
     */
    private IRecipeTransferError unavailable() {
        return helper.createUserErrorWithTooltip(
            Component.translatable("gui.ae2mm.factory.waiting_chemical")
        );
    }

    /**
     * Converts an item, fluid or Mekanism chemical stack into an AE key plus its count or amount,
     * carried over unchanged.
     */
    private static @Nullable GenericStack stack(Object ingredient) {
        AEKey key;
        long amount;
        if (ingredient instanceof ItemStack item && !item.isEmpty()) {
            key = AEItemKey.of(item);
            amount = item.getCount();
        } else if (ingredient instanceof FluidStack fluid && !fluid.isEmpty()) {
            key = AEFluidKey.of(fluid);
            amount = fluid.getAmount();
        } else if (ingredient instanceof ChemicalStack chemical && !chemical.isEmpty()) {
            key = FactoryChemicalKeys.key(chemical);
            amount = chemical.getAmount();
        } else {
            return null;
        }
        // Covers a null key from the chemical lookup and amounts of zero or below, both reported
        // as null.
        return key == null || amount <= 0 ? null : new GenericStack(key, amount);
    }
}
