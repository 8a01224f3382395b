/*
 * Routes JEI mouse events over a recipe layout to a FactoryMaterialScroll. The wheel over the
 * material panel scrolls one row per event, and a left click on the seven-pixel-wide scrollbar
 * track starts a thumb drag that follows drag events until release. Mouse positions are checked
 * against fixed panel and track rectangles, and track positions are passed relative to the track's
 * top edge. Each handler returns false to leave the event to others when it does not apply,
 * including when every row already fits.
 */
package com.zendetor.integration.jei;

import mezz.jei.api.gui.inputs.IJeiGuiEventListener;

import net.minecraft.client.gui.navigation.ScreenRectangle;

final class FactoryMaterialScrollHandler implements IJeiGuiEventListener {
    private static final int PANEL_X = 116;
    private static final int PANEL_Y = 10;
    private static final int PANEL_WIDTH = 65;
    private static final int PANEL_HEIGHT = 112;
    private static final int TRACK_X = 174;
    private static final int TRACK_Y = 13;

    private final FactoryMaterialScroll scroll;

    FactoryMaterialScrollHandler(FactoryMaterialScroll scroll) {
        this.scroll = scroll;
    }

    @Override
    public ScreenRectangle getArea() {
        return new ScreenRectangle(0, 0, 183, 126);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!insidePanel(mouseX, mouseY) || scrollY == 0 || scroll.maxFirstRow() == 0) {
            return false;
        }
        // A positive scrollY moves one row toward the top; the size of scrollY is ignored, and
        // scroll clamps the result.
        scroll.scroll((int) -Math.signum(scrollY));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !insideTrack(mouseX, mouseY) || scroll.maxFirstRow() == 0) {
            return false;
        }
        // Passes the current thumb top so beginDrag can tell whether the press landed on the thumb
        // itself.
        scroll.beginDrag(mouseY - TRACK_Y, scroll.thumbOffset());
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!scroll.isDragging()) {
            return false;
        }
        scroll.dragTo(mouseY - TRACK_Y);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!scroll.isDragging()) {
            return false;
        }
        scroll.endDrag();
        return true;
    }

    private static boolean insidePanel(double mouseX, double mouseY) {
        return mouseX >= PANEL_X && mouseX < PANEL_X + PANEL_WIDTH
            && mouseY >= PANEL_Y && mouseY < PANEL_Y + PANEL_HEIGHT;
    }

    private static boolean insideTrack(double mouseX, double mouseY) {
        return mouseX >= TRACK_X && mouseX < TRACK_X + 7
            && mouseY >= TRACK_Y && mouseY < TRACK_Y + FactoryMaterialScroll.TRACK_HEIGHT;
    }
}
