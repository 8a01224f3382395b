/*
 * Presents each fluid laser base recipe in JEI once per lane, and every entry carries its lane.
 * setRecipe places that lane's equipment, lens and drill as catalysts at the machine menu's own
 * positions, plus one fluid output gauge. draw animates a progress bar from the tick timer, and
 * getTooltip explains time and energy when the pointer is over that bar.
 */
package com.zendetor.integration.jei;

import com.zendetor.FluidLaserBaseMenu;
import com.zendetor.ModBlocks;
import com.zendetor.laser.FluidLaserProcessor;
import com.zendetor.laser.FluidLaserRecipes;
import com.zendetor.laser.FluidLaserSlots;
import com.zendetor.latex.LatexUpgrades;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class FluidLaserJeiCategory implements IRecipeCategory<FluidLaserRecipes.Entry> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/jei/ae_fluid_laser_base_jei.png");
    private static final ResourceLocation GUI = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_fluid_laser_base_gui.png");
    /**
     * Cycle length in ticks, taken from an upgrade Stats built from all zeros. The timer, the bar
     * width and the time tooltip all divide by or show this value.
     */
    private static final int BASE_TICKS = new LatexUpgrades.Stats(0, 0, 0, 0, 0).ticks(true);
    /**
     * A 14x44 scale overlay drawn from the machine GUI texture at (184, 48), the same size as the
     * fluid gauge it sits on.
     */
    private static final IDrawable GRADUATIONS = new IDrawable() {
        @Override
        public int getWidth() {
            return 14;
        }

        @Override
        public int getHeight() {
            return 44;
        }

        @Override
        public void draw(GuiGraphics graphics, int x, int y) {
            graphics.blit(GUI, x, y, 184, 48, 14, 44, 256, 256);
        }
    };

    private final IDrawable icon;
    private final ITickTimer timer;

    public FluidLaserJeiCategory(IGuiHelper gui) {
        icon = gui.createDrawableItemLike(ModBlocks.AE_FLUID_LASER_BASE.get());
        // The cycle and the maximum are both BASE_TICKS, so the timer value is the number of ticks
        // elapsed in the current cycle.
        timer = gui.createTickTimer(BASE_TICKS, BASE_TICKS, false);
    }

    @Override
    public RecipeType<FluidLaserRecipes.Entry> getRecipeType() {
        return FluidLaserJeiPlugin.TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("block.ae2mm.ae_fluid_laser_base");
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
        return 140;
    }

    @Override
    public ResourceLocation getRegistryName(FluidLaserRecipes.Entry recipe) {
        // Appends the lane so that the entries from one recipe id get distinct names; for example,
        // path foo becomes foo/lane_1 for lane 1.
        return ResourceLocation.fromNamespaceAndPath(recipe.id().getNamespace(),
                recipe.id().getPath() + "/lane_" + recipe.lane());
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, FluidLaserRecipes.Entry recipe, IFocusGroup focuses) {
        // Moves the transfer button to x 180, just past the 176-pixel panel width.
        builder.moveRecipeTransferButton(180, 125);
        int lane = recipe.lane();
        // Lane 0 owns equipment slots 0-6, lane 1 owns slots 7-9, and any other lane owns slots
        // 10-18. Lens and drill slots are indexed separately, from 19 and from 22, by lane.
        int start = lane == 0 ? 0 : lane == 1 ? 7 : 10;
        int end = lane == 0 ? 7 : lane == 1 ? 10 : 19;
        for (int slot = start; slot < end; slot++) {
            equipment(builder, slot, FluidLaserSlots.equipment(slot));
        }

        int lensSlot = 19 + lane;
        // Only lenses the recipe accepts are listed. An empty lens ingredient means every lens
        // candidate for that slot is shown.
        equipment(builder, lensSlot, FluidLaserSlots.equipment(lensSlot).stream()
                .filter(stack -> recipe.lens().isEmpty() || recipe.lens().test(stack)).toList());
        int drillSlot = 22 + lane;
        equipment(builder, drillSlot, FluidLaserSlots.equipment(drillSlot));
        // The output gauge shifts 18 pixels per lane from x 117. The fluid shown is the recipe
        // amount plus 5, and the renderer capacity is the processor's tank capacity, so the fill
        // level shows that amount relative to a full tank.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 117 + 18 * lane, 82)
                        .setSlotName("fluid_" + lane)
                        .addIngredients(NeoForgeTypes.FLUID_STACK, List.of(recipe.fluid().copyWithAmount(recipe.fluid().getAmount() + 5)))
                        .setFluidRenderer(FluidLaserProcessor.CAPACITY, false, 14, 44)
                        .setOverlay(GRADUATIONS, 0, 0);
    }

    private static void equipment(IRecipeLayoutBuilder builder, int slot, List<ItemStack> stacks) {
        // Positions come from the menu's equipment table, indexed by slot number, so the JEI
        // layout matches the machine screen. An index outside that table throws.
        int[] position = FluidLaserBaseMenu.EQUIPMENT_POSITIONS[slot];
        builder.addSlot(RecipeIngredientRole.CATALYST, position[0], position[1])
                .setSlotName("equipment_" + slot)
                .addItemStacks(stacks)
                .addRichTooltipCallback((view, tooltip) -> {
                    tooltip.add(Component.translatable("gui.ae2mm.fluid_laser.jei.retained"));
                    // Only slots 22 and up, the drill slots, get the extra drill line. Equipment
                    // and lens slots show just the retained line.
                    if (slot >= 22) {
                        tooltip.add(Component.translatable("gui.ae2mm.fluid_laser.jei.drills"));
                    }
                });
    }

    @Override
    public void draw(FluidLaserRecipes.Entry recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        graphics.blit(TEXTURE, 0, 0, 0, 0, getWidth(), getHeight(), 256, 256);
        // Scales elapsed ticks onto a 40-pixel bar, so halfway through the cycle the bar is 20
        // pixels wide. The width check skips the blit at the very start of each cycle.
        int width = 40 * timer.getValue() / BASE_TICKS;
        if (width > 0) {
            graphics.blit(GUI, 68, 94, 184, 8, width, 30, 256, 256);
        }
    }

    @Override
    public void getTooltip(ITooltipBuilder tooltip, FluidLaserRecipes.Entry recipe, IRecipeSlotsView slots,
                           double mouseX, double mouseY) {
        // This is the same 40x30 rectangle as the bar, and as the clickable area the plugin
        // registers on the machine screen.
        if (mouseX >= 68 && mouseX < 108 && mouseY >= 94 && mouseY < 124) {
            tooltip.add(Component.translatable("gui.ae2mm.fluid_laser.jei.preview"));
            // Integer division rounds the seconds down; for example, 110 ticks shows 5.
            tooltip.add(Component.translatable("gui.ae2mm.latex.jei.time", BASE_TICKS / 20));
            tooltip.add(Component.translatable("gui.ae2mm.latex.jei.energy",
                    NumberFormat.getNumberInstance(Locale.ROOT).format(recipe.energy())));
        }
    }
}
