/*
 * Client screen for the energy hub card menu. It lays out the upgrade families from
 * EnergyHubUpgrades.displayOrder() in a grid of 18-pixel cells, nine per row, and sends button ids
 * to the server for clicks. The menu's viewing flag decides what a card click sends, and whether
 * the lower area shows scrollable feedback or a hint with the latest family's description. The
 * drawing and the cell lookup methods share the same START and STEP arithmetic. held records which
 * mouse button made a handled press, so that its release is swallowed.
 */
package com.zendetor.client;

import appeng.client.gui.widgets.AE2Button;

import com.zendetor.EnergyHubCardMenu;
import com.zendetor.power.EnergyHubUpgrades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Card grid of the energy hub's upgrade families with a scrollable feedback area.
 */
public final class EnergyHubCardScreen extends AbstractContainerScreen<EnergyHubCardMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation
            .parse("ae2mm:textures/gui/ae_energy_update_gui.png");
    private static final int START = 7;
    private static final int STEP = 18;
    private static final int TEXT = 0xFF343344;
    /**
     * Draws cards that are not installed; it is closed in removed.
     */
    private final EnergyHubItemGhosts ghosts = new EnergyHubItemGhosts();
    private final List<EnergyHubUpgrades> visible = EnergyHubUpgrades.displayOrder();
    private AE2Button order;
    /**
     * Mouse button of the press this screen handled, or -1 when there is none.
     */
    private int held = -1;
    /**
     * Index of the first feedback line shown; reset to 0 whenever the feedback list changes.
     */
    private int scroll;
    private List<Component> lastFeedback = List.of();

    public EnergyHubCardScreen(final EnergyHubCardMenu menu, final Inventory inventory,
            final Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 184;
    }

    private static Component text(final String key) {
        return Component.translatable("gui.ae2mm.energy_hub.cards." + key);
    }

    private void send(final int action) {
        // Actions are dropped while the cursor holds an item or there is no game mode.
        if (minecraft.gameMode != null && menu.getCarried().isEmpty())
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
    }

    @Override
    protected void init() {
        super.init();
        // The three buttons send ids 0 for view, 1 for order and 2 for back.
        final var view = addRenderableWidget(new AE2Button(leftPos + 52, topPos + 82, 34, 15,
                text("view"), b -> send(0)));
        view.setTooltip(Tooltip.create(text("view_tooltip")));
        order = addRenderableWidget(new AE2Button(leftPos + 90, topPos + 82, 34, 15, text("order"),
                b -> send(1)));
        order.setTooltip(Tooltip.create(text("order_tooltip")));
        final var back = addRenderableWidget(new AE2Button(leftPos + 146, topPos + 82, 22, 15,
                Component.literal("<"), b -> send(2)));
        back.setTooltip(Tooltip.create(text("back")));
    }

    @Override
    protected void renderBg(final GuiGraphics graphics, final float partial, final int x, final int y) {
        graphics.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        for (int i = 0; i < visible.size(); i++) {
            final var family = visible.get(i);
            final var stack = menu.displayedCard(family);
            if (stack.isEmpty())
                continue;
            // Nine cells per row. For example, index 10 is column 1, row 1, drawn at leftPos+25,
            // topPos+25.
            final int px = leftPos + START + i % 9 * STEP;
            final int py = topPos + START + i / 9 * STEP;
            // The selection frame only shows in viewing mode: a dark 18x18 square with a lighter
            // square inset by one pixel.
            if (menu.viewing() && menu.selected(family)) {
                graphics.fill(px, py, px + STEP, py + STEP, 0xFF3969A8);
                graphics.fill(px + 1, py + 1, px + 17, py + 17, 0xFF86AFE8);
            }
            // An installed family is drawn as the real item with its count decorations; any other
            // family is drawn as a ghost.
            if (menu.installed(family) > 0) {
                graphics.renderItem(stack, px + 1, py + 1);
                graphics.renderItemDecorations(font, stack, px + 1, py + 1);
            } else {
                ghosts.draw(minecraft, graphics, stack, px + 1, py + 1);
            }
        }
    }

    @Override
    public void removed() {
        ghosts.close(minecraft);
        super.removed();
    }

    private EnergyHubUpgrades latest() {
        // A negative index means no family has been recorded as latest.
        return menu.latest() < 0 ? null : EnergyHubUpgrades.ALL.get(menu.latest());
    }

    private List<FormattedCharSequence> feedbackLines() {
        var lines = new ArrayList<FormattedCharSequence>();
        for (var row : menu.feedback())
            lines.addAll(font.split(row, 158));
        return lines;
    }

    @Override
    protected void renderLabels(final GuiGraphics graphics, final int x, final int y) {
        if (!menu.viewing())
            return;
        var feedback = menu.feedback();
        // The lists are compared with equals, so new feedback content resets the scroll to the
        // top.
        if (!lastFeedback.equals(feedback)) {
            scroll = 0;
            lastFeedback = feedback;
        }
        if (!feedback.isEmpty()) {
            var lines = feedbackLines();
            // At most four lines are shown, 9 pixels apart from y 44. With 7 lines, scroll is
            // limited to 0..3.
            scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() - 4));
            for (int i = scroll; i < Math.min(lines.size(), scroll + 4); i++)
                graphics.drawString(font, lines.get(i), 8, 44 + 9 * (i - scroll), TEXT, false);
            return;
        }
        var hint = text("hint");
        // Without feedback, the hint is centred in the 176-wide image and the latest family's
        // description wraps below it from y 55.
        graphics.drawString(font, hint, (176 - font.width(hint)) / 2, 44, TEXT, false);
        final var family = latest();
        if (family == null)
            return;
        int row = 55;
        for (var line : font.split(Component.literal(family.description()), 158)) {
            graphics.drawString(font, line, 8, row, TEXT, false);
            row += 9;
        }
    }

    private int cardCellAt(final double x, final double y) {
        final int px = (int) Math.floor(x - leftPos) - START;
        final int py = (int) Math.floor(y - topPos) - START;
        // Only two rows are accepted, 162 by 36 pixels. For example, GUI point (30,10) gives px 23
        // and py 3, which is index 1.
        if (px < 0 || px >= 9 * STEP || py < 0 || py >= 2 * STEP)
            return -1;
        return px / STEP + py / STEP * 9;
    }

    public int cardIndexAt(final double x, final double y) {
        final int index = cardCellAt(x, y);
        // Cells past the last family give -1, as do points outside the grid.
        return index < visible.size() ? index : -1;
    }

    public ItemStack cardIngredientAt(final double x, final double y) {
        final int index = cardIndexAt(x, y);
        // Returns empty while the cursor holds an item; otherwise a single-count copy of the
        // displayed card.
        return index < 0 || !menu.getCarried().isEmpty() ? ItemStack.EMPTY
                : menu.displayedCard(visible.get(index)).copyWithCount(1);
    }

    public Rect2i cardIngredientArea(final int index) {
        return new Rect2i(leftPos + START + index % 9 * STEP,
                topPos + START + index / 9 * STEP, STEP, STEP);
    }

    @Override
    public boolean mouseClicked(final double x, final double y, final int button) {
        // Outside viewing mode, a click on any grid cell while holding an item sends 3 for left or
        // 4 for right. It bypasses send, because send drops actions while the cursor is not empty.
        if (!menu.viewing() && !menu.getCarried().isEmpty()
                && (button == 0 || button == 1) && cardCellAt(x, y) >= 0) {
            held = button;
            if (minecraft.gameMode != null)
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                        button == 0 ? 3 : 4);
            return true;
        }
        if (menu.getCarried().isEmpty() && (button == 0 || button == 1)) {
            final int index = cardIndexAt(x, y);
            if (index >= 0) {
                final var family = visible.get(index);
                // The action is a base plus the family ordinal: viewing uses 16 for left and 32
                // for right, and otherwise 64 and 80, but then only for installed families. For
                // example, a left click in viewing on ordinal 2 sends 18.
                if (menu.viewing() || menu.installed(family) > 0) {
                    held = button;
                    final int action = menu.viewing()
                            ? (button == 0 ? 16 : 32)
                            : (button == 0 ? 64 : 80);
                    send(action + family.ordinal());
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(final double x, final double y, final int button) {
        // Only the release of the button that made the handled press is swallowed.
        if (held == button) {
            held = -1;
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double h, final double v) {
        // Scrolls only over the feedback area (GUI 7,43, size 162x39). Wheel down, where v is
        // below zero, moves forward one line.
        if (!menu.feedback().isEmpty() && isHovering(START, 43, 162, 39, x, y)) {
            scroll = Math.clamp(scroll + (v < 0 ? 1 : -1), 0,
                    Math.max(0, feedbackLines().size() - 4));
            return true;
        }
        return super.mouseScrolled(x, y, h, v);
    }

    @Override
    public void render(final GuiGraphics graphics, final int x, final int y, final float partial) {
        // Order can only be used in viewing mode with an empty cursor, and this is updated on
        // every frame.
        order.active = menu.viewing() && menu.getCarried().isEmpty();
        super.render(graphics, x, y, partial);
        renderTooltip(graphics, x, y);
        final var stack = cardIngredientAt(x, y);
        if (!stack.isEmpty()) {
            // A non-empty stack implies a valid index. The tooltip appends the installed count and
            // the limit, for example "  1/3".
            final var family = visible.get(cardIndexAt(x, y));
            graphics.renderTooltip(font, stack.getHoverName().copy()
                    .append("  " + menu.installed(family) + "/" + family.limit()), x, y);
        }
    }
}
