/*
 * Shows world-interaction machine recipes in JEI on a 176x100 panel. Up to nine required items go
 * in a 3x3 grid, results go in a single column, and an AE cost and duration tooltip appears over a
 * fixed region. Each entry keeps its own registry name, parsed from its id string. setRecipe
 * decides slot roles and quantities, draw paints only the background texture, and
 * getTooltipStrings handles the hover text.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.world.WorldRecipes;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class WorldInteractionJeiCategory implements IRecipeCategory<WorldRecipes.Entry> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/jei/ae_world_interaction_machine_jei.png");
    private final IDrawable icon;
    private final ITickTimer timer;

    public WorldInteractionJeiCategory(IGuiHelper helper) {
        icon = helper.createDrawableItemLike(ModBlocks.AE_WORLD_INTERACTION_MACHINE.get());
        timer = helper.createTickTimer(400, 400, false);
    }

    @Override
    public RecipeType<WorldRecipes.Entry> getRecipeType() {
        return WorldInteractionJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_world_interaction_machine");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return 176;
    }

    @Override
    public int getHeight() {
        return 100;
    }

    @Override
    public ResourceLocation getRegistryName(WorldRecipes.Entry recipe) {
        // An id that is not a valid resource location makes parse throw.
        return ResourceLocation.parse(recipe.id());
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, WorldRecipes.Entry recipe, IFocusGroup focuses) {
        int index = 0;
        for (var need : recipe.needs()) {
            // Needs beyond the ninth are not shown, because the grid has only nine cells.
            if (index >= 9) {
                break;
            }
            // A negative displayCell means the need takes its place in list order. Cell 4, for
            // example, lands at x 58, y 40.
            int cell = need.displayCell() >= 0 ? need.displayCell() : index;
            // Consumed needs become inputs, except for FIRE recipes, where every need is shown as
            // a catalyst.
            var slot = builder.addSlot(need.consume()
                    && recipe.kind() != WorldRecipes.Kind.FIRE
                    ? RecipeIngredientRole.INPUT : RecipeIngredientRole.CATALYST,
                    40 + cell % 3 * 18, 22 + cell / 3 * 18);
            // An exact stack takes priority over the ingredient's alternatives. In both cases the
            // count is set to need.count so the shown quantity matches the requirement.
            if (!need.exact().isEmpty()) {
                slot.addItemStack(need.exact().copyWithCount(need.count()));
            } else {
                slot.addItemStacks(Arrays.stream(need.ingredient().getItems())
                        .map(stack -> stack.copyWithCount(need.count())).toList());
            }
            index++;
        }
        // Results stack downward at x 125, starting at y 22 and spaced 18 pixels apart.
        for (index = 0; index < recipe.results().size(); index++) {
            var slot = builder.addSlot(RecipeIngredientRole.OUTPUT, 125, 22 + index * 18)
                    .addItemStack(recipe.results().get(index));
            if (recipe.researchNoteWeight() >= 0) {
                slot.addRichTooltipCallback((ignoredSlot, tooltip) -> {
                    int weight = recipe.researchNoteWeight();
                    if (weight >= 0) {
                        tooltip.add(Component.translatable("gui.ae2mm.world_machine.research_chance",
                                BigDecimal.valueOf(weight, 2).stripTrailingZeros().toPlainString()));
                    }
                });
            }
        }
    }

    @Override
    public void draw(WorldRecipes.Entry recipe, IRecipeSlotsView slots, GuiGraphics graphics,
            double mouseX, double mouseY) {
        graphics.blit(TEXTURE, 0, 0, 0, 0, 176, 100, 256, 256);
    }

    @Override
    public List<Component> getTooltipStrings(WorldRecipes.Entry recipe, IRecipeSlotsView slots,
            double mouseX, double mouseY) {
        // Only the 24x18 region from x 96 to 119 and y 39 to 56 shows this tooltip.
        if (mouseX < 96 || mouseX >= 120 || mouseY < 39 || mouseY >= 57) {
            return List.of();
        }
        // Locale.ROOT grouping turns 12000 into "12,000 AE". A positive fixedTicks is shown as is;
        // otherwise duration(0) is divided by 20 with integer division, so 110 ticks shows as 5
        // seconds.
        return List.of(
                Component.literal(String.format(Locale.ROOT, "%,d AE", recipe.cost())),
                recipe.fixedTicks() > 0
                        ? Component.translatable("gui.ae2mm.world_machine.fixed_ticks",
                                recipe.fixedTicks())
                        : Component.translatable("gui.ae2mm.world_machine.base_seconds",
                                recipe.duration(0) / 20));
    }
}
