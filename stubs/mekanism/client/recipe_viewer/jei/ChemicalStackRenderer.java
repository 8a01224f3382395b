// Stand-in for Mekanism's ChemicalStackRenderer: a chemical tank slot renderer (drawing does nothing).
// Its tooltip names the chemical and the amount.
package mekanism.client.recipe_viewer.jei;

import java.util.List;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;
import mezz.jei.api.ingredients.IIngredientRenderer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

public class ChemicalStackRenderer implements IIngredientRenderer<ChemicalStack> {
    private final long capacity;

    /** width and height are the drawn size, which does not matter here. */
    public ChemicalStackRenderer(long capacity, int width, int height) {
        this.capacity = capacity;
    }

    @Override
    public void render(GuiGraphics graphics, ChemicalStack stack) {
    }

    @Override
    public List<Component> getTooltip(ChemicalStack stack, TooltipFlag tooltipFlag) {
        if (stack.isEmpty()) return List.of();
        // The first line shows the chemical's registry id, unlike Mekanism, which shows the
        // chemical's translated name.
        return List.of(Component.literal(String.valueOf(MekanismAPI.CHEMICAL_REGISTRY.getKey(stack.getChemical()))),
                Component.literal(stack.getAmount() + " / " + capacity + " mB"));
    }
}
