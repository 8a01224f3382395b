/*
 * Turns a brewing entry shown in JEI into an AE2 processing pattern in the pattern encoding
 * terminal. inputs and outputs build the pattern: three of the base item plus one of the optional
 * ingredient, producing three of the result, matching the three bottle slots in the JEI layout.
 * transferRecipe checks the entry and the terminal's slot counts and writes to the menu only when
 * asked to perform the transfer. The wireless and ae2lt handlers reuse this class by delegation.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.integration.modules.itemlists.EncodingHelper;
import appeng.menu.me.items.PatternEncodingTermMenu;

import com.zendetor.brewing.BrewingRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.minecraft.MethodsReturnNonnullByDefault;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

import org.jetbrains.annotations.Nullable;

@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
public final class BrewingPatternTransferHandler implements
        IRecipeTransferHandler<PatternEncodingTermMenu, BrewingRecipes.Entry> {
    private final IRecipeTransferHandlerHelper helper;

    public BrewingPatternTransferHandler(IRecipeTransferHandlerHelper helper) {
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
    public RecipeType<BrewingRecipes.Entry> getRecipeType() {
        return BrewingJeiPlugin.TYPE;
    }

    /**
     * Each inner list is one pattern input slot with a single option. An entry with an ingredient
     * gives two slots, the input times 3 and the ingredient times 1; without an ingredient it
     * gives one slot. requireNonNull makes a null key throw here instead of putting a null into
     * the pattern.
     */
    public static List<List<GenericStack>> inputs(BrewingRecipes.Entry r) {
        var result = new ArrayList<List<GenericStack>>();
        result.add(List.of(new GenericStack(Objects.requireNonNull(AEItemKey.of(r.input())), 3)));
        if (!r.ingredient().isEmpty())
            result.add(List.of(new GenericStack(Objects.requireNonNull(AEItemKey.of(r.ingredient())), 1)));
        return result;
    }

    public static List<GenericStack> outputs(BrewingRecipes.Entry r) {
        return List.of(new GenericStack(Objects.requireNonNull(AEItemKey.of(r.output())), 3));
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(
            PatternEncodingTermMenu m, BrewingRecipes.Entry r,
            IRecipeSlotsView v, Player player, boolean max, boolean go) {
        // Rejects entries with an empty input or output before any key is built from them.
        if (r.input().isEmpty() || r.output().isEmpty())
            return helper.createInternalError();
        List<List<GenericStack>> inputs = inputs(r);
        List<GenericStack> outputs = outputs(r);
        // The one or two input slots and the one output must fit the terminal's processing slot
        // arrays; otherwise JEI shows an internal error.
        if (inputs.size() > m.getProcessingInputSlots().length
                || outputs.size() > m.getProcessingOutputSlots().length)
            return helper.createInternalError();
        // When go is false, JEI is only checking whether the transfer is possible, so the menu is
        // left untouched.
        if (go)
            EncodingHelper.encodeProcessingRecipe(m, inputs, outputs);
        // Null tells JEI there was no error.
        return null;
    }
}
