/*
 * Draws the material slots as a 3-column grid with 6 visible rows, plus a scroll thumb. It reads
 * the current first row from a ReactorMaterialScroll that ReactorMaterialScrollHandler changes.
 * Slot positions are recomputed at construction and before every draw: visible slots sit in the
 * grid and the rest are moved far off the recipe area. Mouse lookup then only checks the visible
 * rows.
 */
package com.zendetor.integration.jei;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.inputs.RecipeSlotUnderMouse;
import mezz.jei.api.gui.widgets.ISlottedRecipeWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;

final class ReactorMaterialGridWidget implements ISlottedRecipeWidget {
    private static final int X = 118;
    private static final int Y = 12;
    private static final int SLOT_SIZE = 18;
    private static final int TRACK_X = 56;
    private static final int TRACK_Y = 1;

    private final List<IRecipeSlotDrawable> slots;
    private final ReactorMaterialScroll scroll;
    /**
     * Widget origin in category coordinates. The thumb track at 56, 1 lands at 174, 13, where
     * ReactorMaterialScrollHandler checks for track clicks.
     */
    private final ScreenPosition position = new ScreenPosition(X, Y);

    ReactorMaterialGridWidget(List<IRecipeSlotDrawable> slots, ReactorMaterialScroll scroll) {
        this.slots = List.copyOf(slots);
        this.scroll = scroll;
        positionSlots();
    }

    @Override
    public ScreenPosition getPosition() {
        return this.position;
    }

    @Override
    public void drawWidget(GuiGraphics graphics, double mouseX, double mouseY) {
        // Repositions first because the scroll may have moved since the last frame.
        positionSlots();
        // Example: with firstRow 2, slots 6 up to 23 (or the last slot) are drawn, and slot 7
        // lands in visible row 0, column 1.
        int firstIndex = this.scroll.firstRow() * ReactorMaterialScroll.COLUMNS;
        int visibleEnd = Math.min(this.slots.size(), firstIndex + ReactorMaterialScroll.COLUMNS * ReactorMaterialScroll.VISIBLE_ROWS);
        for (int index = firstIndex; index < visibleEnd; index++) {
            IRecipeSlotDrawable slot = this.slots.get(index);
            int row = index / ReactorMaterialScroll.COLUMNS - this.scroll.firstRow();
            if (row >= 0 && row < ReactorMaterialScroll.VISIBLE_ROWS) {
                slot.draw(graphics, slot.isMouseOver(mouseX, mouseY));
            }
        }
        // The thumb is three nested fills, each inset by one more pixel: a 6-pixel-wide outer
        // border, a lighter inner edge and a centre.
        int thumbTop = TRACK_Y + this.scroll.thumbOffset();
        int thumbBottom = thumbTop + this.scroll.thumbHeight();
        graphics.fill(TRACK_X, thumbTop, TRACK_X + 6, thumbBottom, 0xFF686B7C);
        graphics.fill(TRACK_X + 1, thumbTop + 1, TRACK_X + 5, thumbBottom - 1, 0xFFC7CAD8);
        graphics.fill(TRACK_X + 2, thumbTop + 2, TRACK_X + 4, thumbBottom - 2, 0xFF9599AB);
    }

    @Override
    public Optional<RecipeSlotUnderMouse> getSlotUnderMouse(double mouseX, double mouseY) {
        for (int row = 0; row < ReactorMaterialScroll.VISIBLE_ROWS; row++) {
            int firstIndex = (this.scroll.firstRow() + row) * ReactorMaterialScroll.COLUMNS;
            for (int column = 0; column < ReactorMaterialScroll.COLUMNS; column++) {
                int index = firstIndex + column;
                if (index >= this.slots.size()) {
                    // Slots fill rows in order, so the first index past the end means no later
                    // slot exists.
                    return Optional.empty();
                }
                IRecipeSlotDrawable slot = this.slots.get(index);
                if (slot.isMouseOver(mouseX, mouseY)) {
                    // The slot is returned with this widget's position as its offset.
                    return Optional.of(new RecipeSlotUnderMouse(slot, this.position));
                }
            }
        }
        return Optional.empty();
    }

    private void positionSlots() {
        for (int index = 0; index < this.slots.size(); index++) {
            int row = index / ReactorMaterialScroll.COLUMNS - this.scroll.firstRow();
            int column = index % ReactorMaterialScroll.COLUMNS;
            if (row < 0 || row >= ReactorMaterialScroll.VISIBLE_ROWS) {
                // Slots outside the six visible rows are moved to -2048, -2048, far outside the
                // recipe area.
                this.slots.get(index).setPosition(-2048, -2048);
                continue;
            }
            // Each slot is inset by 1 pixel in its cell; column 2, row 1 sits at 37, 19 relative
            // to the widget.
            this.slots.get(index).setPosition(
                    column * SLOT_SIZE + 1,
                    row * SLOT_SIZE + 1);
        }
    }
}
