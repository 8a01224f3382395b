/*
 * Tracks which row of a three-column material grid is shown first, six rows at a time, and maps it
 * to a scrollbar thumb on a 106-pixel track. Wheel scrolling and thumb dragging both keep firstRow
 * within 0..maxFirstRow. A drag must start with beginDrag, which enables dragTo until endDrag
 * clears the flag.
 */
package com.zendetor.integration.jei;

final class FactoryMaterialScroll {
    static final int COLUMNS = 3;
    static final int VISIBLE_ROWS = 6;
    static final int TRACK_HEIGHT = 106;
    static final int THUMB_MIN_HEIGHT = 12;

    private final int rowCount;
    private int firstRow;
    private int dragGrabOffset;
    private boolean dragging;

    FactoryMaterialScroll(int itemCount) {
        // Rounds up, so 7 items give 3 rows and 0 items give 0 rows.
        this.rowCount = (itemCount + COLUMNS - 1) / COLUMNS;
    }

    int maxFirstRow() {
        return Math.max(0, rowCount - VISIBLE_ROWS);
    }

    int thumbHeight() {
        return rowCount <= VISIBLE_ROWS
            ? TRACK_HEIGHT
            : Math.max(THUMB_MIN_HEIGHT, TRACK_HEIGHT * VISIBLE_ROWS / rowCount);
    }

    int thumbOffset() {
        int maxRow = maxFirstRow();
        int travel = TRACK_HEIGHT - thumbHeight();
        return maxRow == 0 ? 0 : travel * firstRow / maxRow;
    }

    int firstRow() {
        return firstRow;
    }

    void scroll(int rows) {
        firstRow = Math.max(0, Math.min(maxFirstRow(), firstRow + rows));
    }

    void beginDrag(double mouseTrackY, int thumbTop) {
        this.dragging = true;
        // Keeps the grab point when the press lands on the thumb; otherwise the thumb is centred
        // under the cursor.
        this.dragGrabOffset = thumbTop <= mouseTrackY && mouseTrackY < thumbTop + thumbHeight()
            ? (int) mouseTrackY - thumbTop
            : thumbHeight() / 2;
        dragTo(mouseTrackY);
    }

    void dragTo(double mouseTrackY) {
        if (!dragging) {
            return;
        }
        int travel = TRACK_HEIGHT - thumbHeight();
        int thumbTop = Math.max(0, Math.min(travel, (int) Math.round(mouseTrackY - dragGrabOffset)));
        // With travel 50 and maxFirstRow 4, a thumb top of 30 maps to round(2.4) = row 2.
        firstRow = travel == 0 ? 0 : (int) Math.round((double) thumbTop * maxFirstRow() / travel);
    }

    void endDrag() {
        dragging = false;
    }

    boolean isDragging() {
        return dragging;
    }
}
