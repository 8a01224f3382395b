package com.zendetor.integration.jei;

/**
 * Scroll state for the material grid, counted in whole rows. Thumb geometry is in pixels from the
 * top of the track.
 */
final class ReactorMaterialScroll {
    static final int COLUMNS = 3;
    static final int VISIBLE_ROWS = 6;
    static final int TRACK_HEIGHT = 106;
    static final int THUMB_MIN_HEIGHT = 12;

    // 构造时按槽位数算一次
    private final int rowCount;

    private int firstRow;
    // 拖动时鼠标 y 与 thumb 顶边的像素差
    private int dragGrabOffset;
    private boolean dragging;

    ReactorMaterialScroll(int slotCount) {
        // Ceiling division: 7 slots give 3 rows, and 0 slots give 0 rows.
        this.rowCount = (slotCount + COLUMNS - 1) / COLUMNS;
    }

    int maxFirstRow() {
        // For example, 10 rows give 4. The result is never negative.
        return Math.max(0, this.rowCount - VISIBLE_ROWS);
    }

    /**
     * The thumb fills the whole track when every row fits. Otherwise, 12 rows give 106*6/12 =
     * 53px, and the height never drops below 12.
     */
    int thumbHeight() {
        if (this.rowCount <= VISIBLE_ROWS) {
            return TRACK_HEIGHT;
        }
        // 按可见行数占总行数的比例缩放
        return Math.max(THUMB_MIN_HEIGHT, TRACK_HEIGHT * VISIBLE_ROWS / rowCount);
    }

    int thumbOffset() {
        int maxFirstRow = maxFirstRow();
        int travel = TRACK_HEIGHT - thumbHeight();
        // Maps firstRow linearly onto travel. With travel 53, firstRow 3 of 6 gives 26.
        return maxFirstRow == 0 ? 0 : travel * this.firstRow / maxFirstRow;
    }

    int firstRow() {
        return this.firstRow;
    }

    void scroll(int rows) {
        // Clamped to the range [0, maxFirstRow].
        this.firstRow = Math.max(0, Math.min(maxFirstRow(), this.firstRow + rows));
    }

    /**
     * @param thumbTop thumb 顶边相对轨道原点的位置
     */
    void beginDrag(double mouseY, int thumbTop) {
        this.dragging = true;
        // If the mouse landed on the thumb, drag from where it grabbed it; a track click centres
        // the thumb under the cursor instead.
        this.dragGrabOffset = thumbTop <= mouseY && mouseY < thumbTop + thumbHeight()
                ? (int) mouseY - thumbTop
                : thumbHeight() / 2;
        // A track click moves the thumb right away, without waiting for motion.
        dragTo(mouseY);
    }

    /**
     * @param mouseY 鼠标 y 相对轨道原点的量，不是 y 坐标
     */
    void dragTo(double mouseY) {
        if (!this.dragging) {
            return;
        }
        int travel = TRACK_HEIGHT - thumbHeight();
        // The thumb top is clamped to [0, travel] and then rounded to the nearest row. With travel
        // 53, max 6 and a top of 30, round(3.4) = 3.
        int thumbTop = Math.max(0, Math.min(travel, (int) Math.round(mouseY - this.dragGrabOffset)));
        this.firstRow = travel == 0
                ? 0
                : (int) Math.round((double) thumbTop * maxFirstRow() / travel);
    }

    void endDrag() {
        this.dragging = false;
    }

    boolean isDragging() {
        return this.dragging;
    }
}
