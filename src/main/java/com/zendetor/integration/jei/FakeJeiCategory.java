/*
 * Shows one FakeTier's recipes in JEI, with one instance per tier, each bound to that tier's
 * recipe type and icon. setRecipe lays out the item inputs, an optional data-flow slot, the item
 * output and two fluid gauges. draw paints the background and a progress arrow whose width follows
 * the tick timer. getTooltipStrings reports the energy cost when the pointer is over that arrow.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.GenericStack;

import com.zendetor.ModBlocks;
import com.zendetor.adaptive.FakeRecipes;
import com.zendetor.adaptive.FakeTier;
import com.zendetor.integration.FakeDataFlow;
import com.zendetor.items.FakeCoreItem;

import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public final class FakeJeiCategory implements IRecipeCategory<FakeRecipes.Entry> {
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/ae_adaptive_compact_factory/reaction_chamber.png");
    private final IDrawable icon;
    private final ITickTimer timer;
    private final FakeTier tier;

    public FakeJeiCategory(IGuiHelper gui, FakeTier tier) {
        this.tier = tier;
        // The switch has no default and covers every FakeTier constant, so the tier alone decides
        // which item becomes the icon.
        FakeCoreItem item = switch (tier) {
            case FLAWED -> ModBlocks.AE_FLAWED_FAKE.get();
            case PERFECT -> ModBlocks.AE_PERFECT_FAKE.get();
            case REAL -> ModBlocks.AE_REAL.get();
        };
        icon = gui.createDrawableItemLike(item);
        // The timer climbs from 0 to 24 over an 80-tick cycle. That value is the pixel width of
        // the arrow blitted in draw, so the arrow fills once every 80 ticks.
        timer = gui.createTickTimer(80, 24, false);
    }

    @Override
    public RecipeType<FakeRecipes.Entry> getRecipeType() {
        return AdaptiveJeiPlugin.fakeType(tier);
    }

    @Override
    public Component getTitle() {
        return Component.translatable("item.ae2mm." + tier.id);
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
        return 92;
    }

    @Override
    public ResourceLocation getRegistryName(FakeRecipes.Entry recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, FakeRecipes.Entry recipe, IFocusGroup focuses) {
        List<ItemStack> inputs = recipe.displayInputs();
        // Inputs go in a three-column grid with an 18-pixel pitch, starting at (33, 31). Index 4
        // lands at column 1, row 1, which is (51, 49). Empty stacks are skipped but keep their
        // index, so later inputs never shift into the gap.
        for (int i = 0; i < inputs.size(); i++) {
            if (!inputs.get(i).isEmpty()) {
                builder.addSlot(RecipeIngredientRole.INPUT, 33 + 18 * (i % 3), 31 + 18 * (i / 3)).addItemStack(inputs.get(i));
            }
        }
        // Both checks are needed. A zero amount means the recipe has no data-flow input, and
        // without a key no GenericStack can be built for the slot.
        if (recipe.dataFlow() > 0 && FakeDataFlow.key() != null) {
            dataFlow(builder.addSlot(RecipeIngredientRole.INPUT, 51, 31).setSlotName("data_flow"), recipe.dataFlow());
        }
        if (!recipe.output().isEmpty()) {
            builder.addSlot(RecipeIngredientRole.OUTPUT, 127, 49).addItemStack(recipe.output());
        }
        // Fluid gauges sit at x 14 and x 148. fluid() adds nothing for an empty stack, so a recipe
        // without fluids shows no gauge.
        fluid(builder, RecipeIngredientRole.INPUT, "input_fluid", 14, recipe.fluidInput());
        fluid(builder, RecipeIngredientRole.OUTPUT, "output_fluid", 148, recipe.fluidOutput());
    }

    // Uses the Data Energistics JEI ingredient when that mod is present, otherwise a wrapped generic stack.
    private static void dataFlow(IRecipeSlotBuilder slot, int amount) {
        // Both paths use this one stack, so the amount is the same whichever ingredient form is
        // shown. A null result from the lookup falls through to the wrapped-item fallback below.
        GenericStack stack = new GenericStack(FakeDataFlow.key(), amount);
        try {
            Class<?> type = Class.forName("com.fish_dan_.data_energistics.integration.viewer.jei.ingredient.DataResourceJeiIngredient");
            Object ingredient = type.getMethod("from", GenericStack.class).invoke(null, stack);
            if (ingredient != null) {
                slot.addIngredient((IIngredientType<Object>) type.getField("TYPE").get(null), ingredient);
                return;
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {}
        slot.addItemStack(GenericStack.wrapInItemStack(stack));
    }

    private static void fluid(IRecipeLayoutBuilder builder, RecipeIngredientRole role, String name, int x, FluidStack stack) {
        if (stack.isEmpty()) return;
        // The renderer capacity equals the stack's own amount, so the gauge always draws full. The
        // overlay then repaints the scale marks over the fluid.
        builder.addSlot(role, x, 32)
                .setSlotName(name)
                .addFluidStack(stack.getFluid(), stack.getAmount())
                .setFluidRenderer(stack.getAmount(), false, 14, 50)
                .setOverlay(new IDrawable() {
                    @Override
                    public int getWidth() {
                        return 14;
                    }

                    @Override
                    public int getHeight() {
                        return 50;
                    }

                    @Override
                    public void draw(GuiGraphics graphics, int dx, int dy) {
                        // Ten marks are drawn 5 pixels apart, alternating 2 and 4 pixels wide and
                        // right-aligned at x + 13. The source coordinates are the slot's own
                        // position in the background (slot y 32 plus 3 gives v 35), so each mark
                        // is copied from the spot it covers. For example, i = 1 draws 4 pixels at
                        // dx + 9, dy + 8.
                        for (int i = 0; i < 10; i++) {
                            int width = i % 2 == 0 ? 2 : 4;
                            graphics.blit(TEXTURE, dx + 13 - width, dy + 3 + i * 5, x + 13 - width, 35 + i * 5, width, 1, 256, 256);
                        }
                    }
                }, 0, 0);
    }

    @Override
    public void draw(FakeRecipes.Entry recipe, IRecipeSlotsView slots, GuiGraphics g, double x, double y) {
        // The full 176x92 background goes first. Then an 18x18 patch is copied to (150, 6), and
        // finally the arrow is cut from (184, 8) at the timer's current width, which is at most
        // 24.
        g.blit(TEXTURE, 0, 0, 0, 0, 176, 92, 256, 256);
        g.blit(TEXTURE, 150, 6, 130, 6, 18, 18, 256, 256);
        g.blit(TEXTURE, 94, 48, 184, 8, timer.getValue(), 18, 256, 256);
    }

    @Override
    public List<Component> getTooltipStrings(FakeRecipes.Entry recipe, IRecipeSlotsView slots, double x, double y) {
        // The hit box, 94..118 by 48..66, matches the 24x18 arrow. A custom energy is formatted
        // with Locale.ROOT so grouping and decimals do not vary with the user's locale; for
        // example, 12345.5 becomes "12,345.50 AE". The default FakeRecipes.ENERGY shows a
        // translated cost line instead.
        return x >= 94 && x < 118 && y >= 48 && y < 66
                ? List.of(recipe.energy() != FakeRecipes.ENERGY
                ? Component.literal(String.format(Locale.ROOT, "%,.2f AE", recipe.energy()))
                : Component.translatable("gui.ae2mm.fake.cost"))
                : List.of();
    }
}
