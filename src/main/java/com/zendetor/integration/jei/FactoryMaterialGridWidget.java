/*
 * Lays out and draws the material slots as a scrolling grid, and tells JEI which visible slot is
 * under the mouse. Placement, drawing and hover checks all read firstRow from the shared
 * FactoryMaterialScroll, so a scroll shows up on the next frame. Each slot's place follows from
 * its index: row = index / COLUMNS - firstRow and column = index % COLUMNS. Rows outside the
 * visible range are placed far off-screen.
 */
package com.zendetor.integration.jei;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.inputs.RecipeSlotUnderMouse;
import mezz.jei.api.gui.widgets.ISlottedRecipeWidget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;

/// Draws the visible rows of material slots (three columns, six rows) and the scroll thumb, and
/// exposes those slots to JEI's hover checks. Slots outside the visible rows are moved off-screen.
final class FactoryMaterialGridWidget implements ISlottedRecipeWidget {
    /**
     * The widget's position in the category. The slot positions and track coordinates below are
     * offsets from it.
     */
    private static final int X = 118;
    private static final int Y = 12;
    private static final int SLOT_SIZE = 18;
    /**
     * Left edge and top of the scroll track. The thumb is drawn 6 pixels wide from TRACK_X.
     */
    private static final int TRACK_X = 56;
    private static final int TRACK_Y = 1;

    private final List<IRecipeSlotDrawable> slots;
    private final FactoryMaterialScroll scroll;
    private final ScreenPosition position = new ScreenPosition(X, Y);

    FactoryMaterialGridWidget(List<IRecipeSlotDrawable> slots, FactoryMaterialScroll scroll) {
        // Keeps its own immutable list, so slot indices stay fixed for the layout's lifetime.
        this.slots = List.copyOf(slots);
        this.scroll = scroll;
        // Places the slots once at construction, so they are right before the first frame.
        positionSlots();
    }

    @Override
    public ScreenPosition getPosition() {
        return position;
    }

    @Override
    public void drawWidget(GuiGraphics graphics, double mouseX, double mouseY) {
        // Repositions every frame, so a scroll since the last frame is applied before drawing.
        positionSlots();
        // Starts at the first slot of the top visible row. For example, with three columns and
        // firstRow 2, this is index 6.
        int firstIndex = scroll.firstRow() * FactoryMaterialScroll.COLUMNS;
        // Stops after the visible rows or at the last slot. With three columns, six rows and 20
        // slots, firstRow 2 gives the range 6 to 19.
        int visibleEnd = Math.min(slots.size(), firstIndex + FactoryMaterialScroll.VISIBLE_ROWS * FactoryMaterialScroll.COLUMNS);
        for (int i = firstIndex; i < visibleEnd; i++) {
            IRecipeSlotDrawable slot = slots.get(i);
            int row = i / FactoryMaterialScroll.COLUMNS - scroll.firstRow();
            if (row < 0 || row >= FactoryMaterialScroll.VISIBLE_ROWS) {
                continue;
            }
            // Passes the hover state, so the slot under the mouse is drawn highlighted.
            slot.draw(graphics, slot.isMouseOver(mouseX, mouseY));
        }

        // The thumb's top follows the scroll offset. Its height comes from the scroll state.
        int thumbTop = TRACK_Y + scroll.thumbOffset();
        int thumbBottom = thumbTop + scroll.thumbHeight();
        // Three nested fills, each inset by one pixel, give a 6-pixel border, a 4-pixel middle and
        // a 2-pixel core.
        graphics.fill(TRACK_X, thumbTop, TRACK_X + 6, thumbBottom, 0xFF686B7C);
        graphics.fill(TRACK_X + 1, thumbTop + 1, TRACK_X + 5, thumbBottom - 1, 0xFFC7CAD8);
        graphics.fill(TRACK_X + 2, thumbTop + 2, TRACK_X + 4, thumbBottom - 2, 0xFF9599AB);
    }

    @Override
    public Optional<RecipeSlotUnderMouse> getSlotUnderMouse(double mouseX, double mouseY) {
        // Checks only the visible rows, top to bottom and left to right.
        for (int row = 0; row < FactoryMaterialScroll.VISIBLE_ROWS; row++) {
            int firstIndex = (scroll.firstRow() + row) * FactoryMaterialScroll.COLUMNS;
            for (int column = 0; column < FactoryMaterialScroll.COLUMNS; column++) {
                int index = firstIndex + column;
                // Indices only rise from here on, so once one passes the last slot no later slot
                // exists.
                if (index >= slots.size()) {
                    return Optional.empty();
                }
                IRecipeSlotDrawable slot = slots.get(index);
                if (slot.isMouseOver(mouseX, mouseY)) {
                    return Optional.of(new RecipeSlotUnderMouse(slot, position));
                }
            }
        }
        return Optional.empty();
    }

    private void positionSlots() {
        for (int i = 0; i < slots.size(); i++) {
            int row = i / FactoryMaterialScroll.COLUMNS - scroll.firstRow();
            int column = i % FactoryMaterialScroll.COLUMNS;
            if (row < 0 || row >= FactoryMaterialScroll.VISIBLE_ROWS) {
                // Hidden rows are moved far outside the widget, so they cannot match a hover check
                // or draw in view.
                slots.get(i).setPosition(-2048, -2048);
            } else {
                // Places visible slots 18 pixels apart with a 1-pixel inset. For example, index 7
                // with firstRow 1 and three columns gives row 1 and column 1, which is position
                // 19,19.
                slots.get(i).setPosition(column * SLOT_SIZE + 1, row * SLOT_SIZE + 1);
            }
        }
    }
}
