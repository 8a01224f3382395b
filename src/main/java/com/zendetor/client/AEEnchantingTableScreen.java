/*
 * Shows the menu's available enchantments in three scrollable rows and turns clicks into numbered
 * actions sent to the server through the container button-click packet. Left-clicking a row
 * focuses it and raises its target level, right-clicking lowers it, and the two arrow buttons step
 * the focused enchantment up or down. refreshState runs on every tick, every frame, and before
 * click and scroll handling. It re-reads the menu's input, entry list and flags so that the scroll
 * position, focus and widget activity match the server state. Mouse presses taken by rows, the
 * scrollbar or the buttons have their releases consumed here.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;

import com.zendetor.AEEnchantingTableMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class AEEnchantingTableScreen extends AbstractContainerScreen<AEEnchantingTableMenu> {
    /**
     * Shared 256×256 atlas: the panel is taken from its origin, row strips from v 170/189/208, and
     * scrollbar thumbs from u 192 onward.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/gui/ae_enchanting_table.png");
    private static final String KEY = "gui.ae2mm.enchanting.";
    private static final int ATLAS_SIZE = 256;
    private static final int GUIDE_TAB_WIDTH = 24;
    private static final int GUIDE_TAB_HEIGHT = 24;
    private static final int ROW_X = 32, ROW_Y = 18, ROW_WIDTH = 90, ROW_HEIGHT = 19;
    private static final int VISIBLE_ROWS = 3;
    private static final int SCROLL_X = 162, SCROLL_Y = 17, SCROLL_WIDTH = 6, SCROLL_HEIGHT = 60;
    /**
     * The thumb track starts at the first row's top and is two pixels shorter than the scrollbar
     * frame, so SCROLL_INNER_HEIGHT is 58.
     */
    private static final int SCROLL_INNER_Y = ROW_Y, SCROLL_INNER_HEIGHT = SCROLL_HEIGHT - 2;
    private static final int CONFIRM_X = 4, CONFIRM_Y = 59, CONFIRM_WIDTH = 24;
    private static final int CONTROL_SIZE = 16;
    private static final int DECREASE_X = 128;
    private static final int INCREASE_X = 145;
    private static final int ARROW_Y = 60;
    private static final int TEXT_COLOR = 0xFF413F54;
    private static final int MUTED_COLOR = 0xFF8C8CA0;

    private final List<EnchantmentRow> rowButtons = new ArrayList<>();
    /**
     * Snapshot replaced by each refreshState; visible row i shows entries[scrollOffset + i].
     */
    private List<Holder<Enchantment>> entries = List.of();
    /**
     * Target of the arrow buttons; set by a left click on a row and cleared when the input item
     * changes or the enchantment leaves entries.
     */
    private Holder<Enchantment> focusedEnchantment;
    /**
     * Kept as a copy so that a later change to the menu's stack is detected by comparison,
     * resetting scroll, focus and drag.
     */
    private ItemStack lastInput = ItemStack.EMPTY;
    private GuideButton guideButton;
    private EnchantingAtlasButton confirmButton, decreaseButton, increaseButton;
    /**
     * Index of the first visible entry, kept within 0..maxScroll().
     */
    private int scrollOffset;
    private boolean draggingScrollbar;
    /**
     * Mouse button of the last press that hit a row, or -1 when none is pending.
     */
    private int rowClickButton = -1;
    /** Where within the thumb the cursor grabbed it, so the thumb does not jump under the mouse. */
    private double thumbGrabOffset;

    public AEEnchantingTableScreen(AEEnchantingTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 170;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the screen is rebuilt, so the old row widgets are dropped before
        // three new ones are added.
        rowButtons.clear();
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            rowButtons.add(addRenderableWidget(new EnchantmentRow(row)));
        }
        guideButton = addRenderableWidget(new GuideButton());
        confirmButton = addRenderableWidget(new EnchantingAtlasButton(leftPos + CONFIRM_X, topPos + CONFIRM_Y, CONFIRM_WIDTH, CONTROL_SIZE,
                () -> 0, Component.translatable(KEY + "confirm"), () -> {
                    // Rechecked at click time because active is only updated by refreshState;
                    // action 0 is sent as is, not through menu.actionId.
                    if (!menu.isWorking() && menu.hasChannel() && menu.canConfirm()) {
                        sendAction(0);
                    }
                }));
        decreaseButton = addRenderableWidget(new EnchantingAtlasButton(leftPos + DECREASE_X, topPos + ARROW_Y, CONTROL_SIZE, CONTROL_SIZE,
                () -> hasShiftDown() ? 64 : 32, Component.translatable(KEY + "decrease"),
                () -> changeFocusedLevel(false)));
        increaseButton = addRenderableWidget(new EnchantingAtlasButton(leftPos + INCREASE_X, topPos + ARROW_Y, CONTROL_SIZE, CONTROL_SIZE,
                () -> hasShiftDown() ? 48 : 16, Component.translatable(KEY + "increase"),
                () -> changeFocusedLevel(true)));
        // Sets the initial active flags and messages of the widgets just created.
        refreshState();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        refreshState();
    }

    private void refreshState() {
        ItemStack input = menu.input();
        // Any difference in item, count or components counts as a new input.
        if (!ItemStack.matches(lastInput, input)) {
            lastInput = input.copy();
            scrollOffset = 0;
            focusedEnchantment = null;
            draggingScrollbar = false;
        }
        entries = List.copyOf(menu.availableEnchantments());
        // Clamps after the list shrinks: with offset 2 and the list dropping from 5 to 4 entries,
        // maxScroll becomes 1 and the offset becomes 1.
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll());
        if (focusedEnchantment != null && !entries.contains(focusedEnchantment)) {
            focusedEnchantment = null;
        }
        for (EnchantmentRow row : rowButtons) {
            Holder<Enchantment> enchantment = entryAt(row.row);
            row.active = enchantment != null && canToggle(enchantment);
            row.setMessage(enchantment == null ? Component.translatable(KEY + "no_enchantments")
                    : enchantment.value().description());
        }
        // The buttons are null until init has created them.
        if (confirmButton != null) {
            confirmButton.active = !menu.isWorking() && menu.hasChannel() && menu.canConfirm();
            decreaseButton.active = canChangeFocusedLevel(false);
            increaseButton.active = canChangeFocusedLevel(true);
            // The arrow labels switch to minimum/maximum while shift is held, matching the shift
            // action codes in changeFocusedLevel.
            decreaseButton.setMessage(Component.translatable(KEY + (hasShiftDown() ? "minimum" : "decrease")));
            increaseButton.setMessage(Component.translatable(KEY + (hasShiftDown() ? "maximum" : "increase")));
        }
    }

    private Holder<Enchantment> entryAt(int row) {
        int index = scrollOffset + row;
        // Rows past the end of the list get null: with 2 entries and offset 0, row 2 maps to index
        // 2 and is empty.
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    private boolean canToggle(Holder<Enchantment> enchantment) {
        // A row is usable when it is already targeted, so it can be lowered, or when its existing
        // level is below the maximum, so it can be raised; existing 3, max 3, target 0 gives
        // false.
        return !menu.isWorking()
                && !menu.isBlocked(enchantment)
                && (menu.targetLevel(enchantment) > 0
                || menu.existingLevel(enchantment) < menu.maxLevel(enchantment));
    }

    private boolean canChangeFocusedLevel(boolean increase) {
        if (focusedEnchantment == null || menu.isWorking() || menu.isBlocked(focusedEnchantment)) {
            return false;
        }
        int level = menu.targetLevel(focusedEnchantment);
        if (level <= 0) {
            return false;
        }
        // Increase stops at maxLevel and decrease stops one above the existing level, so the
        // arrows never drop the target to the existing level: with existing 2, the lowest
        // reachable through an arrow is 3.
        return increase ? level < menu.maxLevel(focusedEnchantment)
                : level > menu.existingLevel(focusedEnchantment) + 1;
    }

    private void changeFocusedLevel(boolean increase) {
        if (!canChangeFocusedLevel(increase)) {
            return;
        }
        // Shares codes with clickRow, where 2 and 4 raise and 1 and 3 lower, the higher code of
        // each pair being the shift variant; menu.actionId combines the code with the enchantment.
        int action = hasShiftDown()
                ? (increase ? 4 : 3)
                : (increase ? 2 : 1);
        sendAction(menu.actionId(focusedEnchantment, action));
    }

    private void clickRow(int row, int button) {
        clickRow(row, button, hasShiftDown());
    }

    private void clickRow(int row, int button, boolean shift) {
        Holder<Enchantment> enchantment = entryAt(row);
        if (enchantment == null || menu.isWorking()) {
            return;
        }
        int action;
        if (button == 0) {
            // Focus moves even when the row cannot be toggled, so the arrow buttons follow the
            // last left-clicked row.
            focusedEnchantment = enchantment;
            if (!canToggle(enchantment)) {
                return;
            }
            action = shift ? 4 : 2;
        } else if (button == 1 && menu.targetLevel(enchantment) > 0) {
            action = shift ? 3 : 1;
        } else {
            return;
        }
        sendAction(menu.actionId(enchantment, action));
    }

    private void openGuide() {
        if (minecraft != null) {
            EnchantingTableGuide.open(minecraft.player);
        }
    }

    private void sendAction(int action) {
        // Negative ids are not sent, so an id below zero from menu.actionId results in no request.
        if (action >= 0 && minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(TEXTURE, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, ATLAS_SIZE, ATLAS_SIZE);
        // Tab behind the guide button, left of the panel.
        graphics.fill(
                leftPos - GUIDE_TAB_WIDTH,
                topPos,
                leftPos,
                topPos + GUIDE_TAB_HEIGHT,
                0xFF858591);
        // Each fill is inset one more pixel on the left, top and bottom but never on the right,
        // giving a two-step border that stays open toward the panel.
        graphics.fill(
                leftPos - GUIDE_TAB_WIDTH + 1,
                topPos + 1,
                leftPos,
                topPos + GUIDE_TAB_HEIGHT - 1,
                0xFFFFFFFF);
        graphics.fill(
                leftPos - GUIDE_TAB_WIDTH + 2,
                topPos + 2,
                leftPos,
                topPos + GUIDE_TAB_HEIGHT - 2,
                0xFFE9EAEE);
        drawScrollbar(graphics, mouseX, mouseY);
        // Dims a 16×16 area of the panel while the menu is working.
        if (menu.isWorking()) {
            graphics.fill(leftPos + 8, topPos + 38, leftPos + 24, topPos + 54, 0x40514A68);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /**
     * Builds a 90-pixel row from three pieces taken at sourceY: a 1-pixel left edge at u 0, 106
     * source pixels from u 1 stretched into 88, and a 1-pixel right edge at u 107.
     */
    private void drawRowBackground(GuiGraphics graphics, int x, int y, int sourceY) {
        graphics.blit(TEXTURE, x, y, 0.0F, sourceY, 1, ROW_HEIGHT, ATLAS_SIZE, ATLAS_SIZE);
        graphics.blit(
                TEXTURE,
                x + 1,
                y,
                88,
                ROW_HEIGHT,
                1.0F,
                sourceY,
                106,
                ROW_HEIGHT,
                ATLAS_SIZE,
                ATLAS_SIZE);
        graphics.blit(TEXTURE, x + ROW_WIDTH - 1, y, 107.0F, sourceY, 1, ROW_HEIGHT, ATLAS_SIZE, ATLAS_SIZE);
    }

    private void drawScrollbar(GuiGraphics graphics, int mouseX, int mouseY) {
        // Column 2 marks a list with nothing to scroll, and column 1 marks a thumb that is being
        // dragged or hovered. The chosen column shifts both u by 16 and v by one pixel, and the
        // 14-wide region is squeezed into a 4-pixel thumb.
        int stateColumn = maxScroll() == 0 ? 2 : draggingScrollbar || containsLocal(SCROLL_X, SCROLL_Y, SCROLL_WIDTH, SCROLL_HEIGHT, mouseX, mouseY) ? 1 : 0;
        graphics.blit(TEXTURE, leftPos + SCROLL_X + 1, topPos + thumbY(), 4, thumbHeight(),
                192.0F + 16 * stateColumn, stateColumn, 14, 14 - stateColumn, ATLAS_SIZE, ATLAS_SIZE);
    }

    private int maxScroll() {
        // For example, 5 entries with 3 visible rows give a maxScroll of 2.
        return Math.max(0, entries.size() - VISIBLE_ROWS);
    }

    private int thumbHeight() {
        // Proportional to the visible share with an 8-pixel minimum: 10 entries give 58*3/10 = 17,
        // while 30 entries give 5, raised to 8.
        return entries.size() <= VISIBLE_ROWS ? SCROLL_INNER_HEIGHT : Math.max(8, SCROLL_INNER_HEIGHT * VISIBLE_ROWS / entries.size());
    }

    private int thumbY() {
        int travel = SCROLL_INNER_HEIGHT - thumbHeight();
        // With 10 entries the thumb is 17 and travel is 41; at offset 3 of 7, round(41*3/7 =
        // 17.57) is 18, so the thumb sits at y 36.
        return SCROLL_INNER_Y + (maxScroll() == 0 ? 0 : Math.round((float) travel * scrollOffset / maxScroll()));
    }

    private void dragScroll(double mouseY) {
        int travel = SCROLL_INNER_HEIGHT - thumbHeight();
        if (maxScroll() <= 0 || travel <= 0) {
            return;
        }
        // The cursor position along the track, less the point where the thumb was grabbed, so the
        // grabbed pixel stays under the mouse.
        double position = mouseY - topPos - SCROLL_INNER_Y - thumbGrabOffset;
        // Inverse of thumbY: a position of 20.5 with travel 41 and maxScroll 7 gives 3.5, which
        // rounds to offset 4.
        scrollOffset = Mth.clamp((int) Math.round(position * maxScroll() / travel), 0, maxScroll());
        refreshState();
    }

    private boolean containsLocal(int x, int y, int width, int height, double mouseX, double mouseY) {
        // The rectangle is given in panel coordinates and is half-open on its right and bottom
        // edges.
        return mouseX >= leftPos + x && mouseX < leftPos + x + width
                && mouseY >= topPos + y && mouseY < topPos + y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Refreshed first so the hit tests use the current entries and thumb geometry.
        refreshState();
        if (button == 0 && containsLocal(SCROLL_X, SCROLL_Y, SCROLL_WIDTH, SCROLL_HEIGHT, mouseX, mouseY)) {
            if (maxScroll() > 0) {
                double localY = mouseY - topPos;
                // A press on the thumb keeps its grab point; a press elsewhere on the track
                // centres the thumb on the cursor and jumps there.
                thumbGrabOffset = localY >= thumbY() && localY < thumbY() + thumbHeight() ? localY - thumbY() : thumbHeight() / 2.0;
                draggingScrollbar = true;
                dragScroll(mouseY);
            }
            // The press is consumed even when there is nothing to scroll.
            return true;
        }
        if (button == 0 || button == 1) {
            for (int row = 0; row < VISIBLE_ROWS; row++) {
                int rowTop = ROW_Y + row * ROW_HEIGHT;
                // Rows are hit-tested here for both buttons and the method returns before super,
                // so the row widgets' own press handling does not also run for these clicks.
                if (containsLocal(ROW_X, rowTop, ROW_WIDTH, ROW_HEIGHT, mouseX, mouseY)) {
                    // Remember the button so its release is consumed as well.
                    rowClickButton = button;
                    clickRow(row, button);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // The guide tab lies left of the panel; clicks on it are not outside the screen.
        if (mouseX >= left - GUIDE_TAB_WIDTH
                && mouseX < left
                && mouseY >= top
                && mouseY < top + GUIDE_TAB_HEIGHT) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, left, top, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar && button == 0) {
            dragScroll(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release ends a scrollbar drag or matches the button that hit a row; both are consumed.
        boolean consumed = draggingScrollbar || button == rowClickButton;
        if (button == rowClickButton) {
            rowClickButton = -1;
        }
        if (button == 0) {
            draggingScrollbar = false;
            // With |= every releasePress call is evaluated, so all pressed flags are cleared even
            // after one has already reported true.
            if (guideButton != null) consumed |= guideButton.releasePress();
            if (confirmButton != null) consumed |= confirmButton.releasePress();
            if (decreaseButton != null) consumed |= decreaseButton.releasePress();
            if (increaseButton != null) consumed |= increaseButton.releasePress();
        }
        if (consumed) {
            // Clears the container's drag state itself because super.mouseReleased is skipped.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        refreshState();
        // The scroll area runs from one pixel left of the rows to the right edge of the scrollbar.
        if (containsLocal(ROW_X - 1, SCROLL_Y, SCROLL_X + SCROLL_WIDTH - ROW_X + 1, SCROLL_HEIGHT, mouseX, mouseY)) {
            if (scrollY != 0) {
                // Moves one entry per event whatever the magnitude; positive scrollY (wheel up)
                // lowers the offset.
                scrollOffset = Mth.clamp(scrollOffset - (int) Math.signum(scrollY), 0, maxScroll());
                refreshState();
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType clickType) {
        // While the menu is working, clicks on slot 0 are ignored.
        if (menu.isWorking() && slotId == 0) {
            return;
        }
        super.slotClicked(slot, slotId, mouseButton, clickType);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshed every frame so rows and buttons draw the latest state.
        refreshState();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private String ellipsize(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        String ellipsis = "…";
        // The ellipsis width is reserved first, and the Math.max guard keeps the remaining width
        // from going negative.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width(ellipsis))) + ellipsis;
    }

    /**
     * A fixed slot on screen for visible row index row; its content follows scrollOffset. Mouse
     * hits are handled in mouseClicked, so the press action here covers other activations such as
     * the keyboard.
     */
    private final class EnchantmentRow extends Button {
        private final int row;

        private EnchantmentRow(int row) {
            super(leftPos + ROW_X, topPos + ROW_Y + row * ROW_HEIGHT, ROW_WIDTH, ROW_HEIGHT,
                    Component.empty(), button -> clickRow(row, 0), DEFAULT_NARRATION);
            this.row = row;
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            Holder<Enchantment> enchantment = entryAt(row);
            boolean selected = enchantment != null && menu.targetLevel(enchantment) > 0;
            boolean blocked = enchantment == null || menu.isBlocked(enchantment)
                    || menu.existingLevel(enchantment) >= menu.maxLevel(enchantment);
            // Blocked takes precedence over selected when choosing the background strip.
            int sourceY = blocked ? 189 : selected ? 208 : 170;
            drawRowBackground(graphics, getX(), getY(), sourceY);
            if (enchantment == null) {
                // Only the first row shows a hint for an empty list, choosing the "empty" key when
                // there is no input item and "no_enchantments" otherwise.
                if (row == 0 && entries.isEmpty()) {
                    Component hint = Component.translatable(KEY + (menu.input().isEmpty() ? "empty" : "no_enchantments"));
                    graphics.drawString(font, ellipsize(hint.getString(), ROW_WIDTH - 6),
                            getX() + 3, getY() + 5, MUTED_COLOR, false);
                }
                return;
            }
            // Mark the row whose enchantment the level buttons address.
            if (enchantment.equals(focusedEnchantment)) {
                graphics.fill(getX(), getY() + 2, getX() + 1, getY() + ROW_HEIGHT - 2, 0xFF855DA8);
            }
            int color = blocked ? 0xFFA5A1B5 : TEXT_COLOR;
            String level = selected ? Integer.toString(menu.targetLevel(enchantment)) : "";
            int levelWidth = font.width(level);
            // The name loses the level's width plus a 3-pixel gap when a level is shown.
            int nameWidth = ROW_WIDTH - 8 - (selected ? levelWidth + 3 : 0);
            graphics.drawString(font, ellipsize(enchantment.value().description().getString(), nameWidth),
                    getX() + 3, getY() + 5, color, false);
            if (selected) {
                // The level is right-aligned 4 pixels inside the row's right edge.
                graphics.drawString(font, level, getX() + ROW_WIDTH - 4 - levelWidth, getY() + 5, color, false);
            }
        }
    }

    /**
     * Sits on the tab left of the panel; pressed chooses the sprite and stays set until the
     * screen's left-button release clears it.
     */
    private final class GuideButton extends Button {
        private boolean pressed;

        private GuideButton() {
            super(leftPos - CONTROL_SIZE - 4, topPos + 4, CONTROL_SIZE, CONTROL_SIZE,
                    ButtonToolTips.OpenGuide.text(), button -> openGuide(), DEFAULT_NARRATION);
            setTooltip(Tooltip.create(ButtonToolTips.OpenGuide.text()));
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            (pressed ? GuiIconSprites.BUTTON_PRESSED : GuiIconSprites.BUTTON_OFF).draw(graphics, getX(), getY());
            Icon.HELP.getBlitter().dest(getX(), getY()).blit(graphics);
        }

        @Override
        public void onClick(double mouseX, double mouseY, int button) {
            // Set before the press runs so the pressed sprite shows until release.
            pressed = true;
            super.onClick(mouseX, mouseY, button);
        }

        /**
         * Reports whether it had been pressed so the screen consumes that release.
         */
        private boolean releasePress() {
            boolean wasPressed = pressed;
            pressed = false;
            return wasPressed;
        }
    }
}
