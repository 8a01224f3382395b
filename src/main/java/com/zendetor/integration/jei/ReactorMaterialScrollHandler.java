/*
 * Turns mouse input over the material panel into changes on the shared ReactorMaterialScroll. The
 * wheel moves it one row at a time, and a left click on the track starts a drag that follows the
 * mouse until release. Each event returns false when it does nothing, leaving the event to other
 * listeners.
 */
package com.zendetor.integration.jei;

import mezz.jei.api.gui.inputs.IJeiGuiEventListener;

import net.minecraft.client.gui.navigation.ScreenRectangle;

final class ReactorMaterialScrollHandler implements IJeiGuiEventListener {
    // The handler only routes; the widgets beneath it do the painting.
    private static final int PANEL_X = 116;
    private static final int PANEL_Y = 10;
    private static final int PANEL_WIDTH = 65;
    private static final int PANEL_HEIGHT = 112;

    /**
     * Track in category coordinates, matching the grid widget's thumb drawn at 118 + 56, 12 + 1.
     */
    private static final int TRACK_X = 174;
    private static final int TRACK_Y = 13;

    private final ReactorMaterialScroll scroll;

    ReactorMaterialScrollHandler(ReactorMaterialScroll scroll) {
        this.scroll = scroll;
    }

    @Override
    public ScreenRectangle getArea() {
        // Covers the whole 183 by 126 category so every event arrives here; insidePanel and
        // insideTrack narrow it down.
        return new ScreenRectangle(0, 0, 183, 126);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!insidePanel(mouseX, mouseY) || scrollY == 0 || this.scroll.maxFirstRow() == 0) {
            return false;
        }
        // Wheel up gives a positive scrollY and moves back one row; scroll clamps firstRow between
        // 0 and maxFirstRow.
        this.scroll.scroll(-(int) Math.signum(scrollY));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !insideTrack(mouseX, mouseY) || this.scroll.maxFirstRow() == 0) {
            return false;
        }
        // Mouse y becomes track-relative by subtracting TRACK_Y. The current thumb top lets
        // beginDrag tell a grab on the thumb from a click on the bare track.
        this.scroll.beginDrag(mouseY - TRACK_Y, this.scroll.thumbOffset());
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!this.scroll.isDragging()) {
            return false;
        }
        this.scroll.dragTo(mouseY - TRACK_Y);
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends the drag for any button and any position, as long as a drag is active.
        if (!this.scroll.isDragging()) {
            return false;
        }
        this.scroll.endDrag();
        return true;
    }

    private static boolean insidePanel(double x, double y) {
        return x >= PANEL_X && x < PANEL_X + PANEL_WIDTH && y >= PANEL_Y && y < PANEL_Y + PANEL_HEIGHT;
    }

    private static boolean insideTrack(double x, double y) {
        return x >= TRACK_X && x < TRACK_X + 7 && y >= TRACK_Y && y < TRACK_Y + ReactorMaterialScroll.TRACK_HEIGHT;
    }
}
