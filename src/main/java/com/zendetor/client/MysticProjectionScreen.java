/*
 * Draws the screen for a menu that has two layouts, chosen by menu.projectionSlot(). The slot
 * layout shows four upgrade slots and a scrollable list of missing materials. The controller
 * layout shows structure status, a progress mask and three structure action buttons. init creates
 * the widgets, and render sets the buttons' enabled state each frame before renderBg draws the
 * textures and panels and renderLabels draws the text. Buttons send numeric button ids through
 * handleInventoryButtonClick, and hasClickedOutside keeps the icon column left of the image, plus
 * a strip to the right in the slot layout, counted as inside the window.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.FactoryUpgradeCards;
import com.zendetor.MysticProjectionMenu;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public final class MysticProjectionScreen extends AbstractContainerScreen<MysticProjectionMenu> {
    private static final ResourceLocation CONTROLLER = ResourceLocation.parse("ae2mm:textures/gui/ae_factory_controller_gui.png");
    private static final ResourceLocation SLOT = ResourceLocation.parse("ae2mm:textures/gui/ae_occ_gui.png");
    private static final PageAnchor GUIDE = PageAnchor.page(ResourceLocation.parse("ae2mm:ae_mystic_projection_platform.md"));
    /**
     * Colours are ARGB with full alpha, passed to drawString and fill.
     */
    private static final int TEXT = 0xFF343344, GOOD = 0xFF28693B, BAD = 0xFFA12828;
    private static final int BOUNDARY = 0xFF413F54, EDGE = 0xFFF2F2F2, PANEL = 0xFFCBCCD4;
    private AltarIconButton guide, effects;
    private final List<AE2Button> actions = new ArrayList<>();
    private FactoryProgressMask progressMask;
    /**
     * Index of the first visible wrapped row in the missing-material list; renderLabels and
     * mouseScrolled both clamp it against the current row count.
     */
    private int materialScroll;

    public MysticProjectionScreen(MysticProjectionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        // The slot layout is 32 px taller to leave room for the five-row material list drawn from
        // y=90.
        imageHeight = menu.projectionSlot() ? 236 : 204;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again when the window is resized, so the old button references are dropped
        // before new ones are added; render relies on actions holding exactly indices 0..2 or
        // being empty.
        actions.clear();
        if (!menu.projectionSlot()) {
            // Structure buttons send menu actions 201..203 (project, place, dismantle)
            for (int i = 0; i < 3; i++) {
                int action = 201 + i;
                var label = Component.translatable("gui.ae2mm.factory." + (i == 0 ? "project" : i == 1 ? "place" : "dismantle"));
                actions.add(addRenderableWidget(new AE2Button(leftPos + FactoryControllerScreen.structureButtonX(i),
                        topPos + FactoryControllerScreen.structureButtonY(), FactoryControllerScreen.structureButtonWidth(),
                        FactoryControllerScreen.structureButtonHeight(), label, btn -> {
                    // The click is ignored while the cursor holds a stack, which matches the
                    // active flags render sets.
                    if (minecraft.gameMode != null && menu.getCarried().isEmpty()) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
                })));
            }
        }
        // Sits at leftPos - 20, inside the 24 px side panel that renderBg draws at leftPos - 24.
        guide = addRenderableWidget(new AltarIconButton(leftPos - 20, topPos + 4, ButtonToolTips.OpenGuide::text,
                b -> { if (minecraft.player != null) GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, GUIDE); },
                () -> false, () -> Icon.HELP, null));
        // Exists only in the controller layout and is null otherwise; renderBg, mouseReleased and
        // hasClickedOutside test for null, and the side panel shrinks from 44 to 24 px tall
        // without it. The click sends button id 0.
        effects = menu.projectionSlot() ? null : addRenderableWidget(new AltarIconButton(leftPos - 20, topPos + 24,
                () -> Component.translatable(menu.effectsDisabled() ? "gui.ae2mm.mystic_projection.enable_effects"
                        : "gui.ae2mm.world_interaction.disable_effects"),
                b -> { if (minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0); },
                menu::effectsDisabled, null, GuiIconSprites.DISABLE));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float tick, int mouseX, int mouseY) {
        panel(graphics, leftPos - 24, topPos, 24, effects == null ? 24 : 44);
        if (menu.projectionSlot()) {
            // The slot texture is drawn 24 px wider than imageWidth; hasClickedOutside treats that
            // right-hand strip as inside up to top + 82.
            graphics.blit(SLOT, leftPos, topPos, 0, 0, imageWidth + 24, imageHeight, 256, 256);
            // Menu slots 36..39 are the upgrade slots, and empty ones get the upgrade placeholder
            // icon.
            for (int i = 0; i < 4; i++) {
                var slot = menu.getSlot(36 + i);
                if (!slot.hasItem()) Icon.BACKGROUND_UPGRADE.getBlitter().dest(leftPos + slot.x, topPos + slot.y).blit(graphics);
            }
            return;
        }
        // Only the top 119 rows come from the controller texture; the remaining 85 px of the 204
        // px height are a flat panel.
        int base = 119;
        graphics.blit(CONTROLLER, leftPos, topPos, 0, 0, imageWidth, base, 256, 256);
        // Created lazily on the first draw and reused afterwards.
        if (progressMask == null) progressMask = new FactoryProgressMask(CONTROLLER);
        // progress is in thousandths, so a value of 250 fills a quarter of the mask.
        progressMask.draw(graphics, leftPos, topPos, menu.progress() / 1000.0F);
        panel(graphics, leftPos, topPos + base, imageWidth, imageHeight - base);
        // Each slot background is offset by one pixel up and left so that it frames the 16 px
        // item.
        for (var slot : menu.slots) Icon.SLOT_BACKGROUND.getBlitter().dest(leftPos + slot.x - 1, topPos + slot.y - 1).blit(graphics);
    }

    /**
     * Three nested fills give a 1 px dark border, a 1 px light edge, and the panel colour inside.
     */
    private static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, BOUNDARY);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, EDGE);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.projectionSlot()) {
            var rows = missingRows();
            // The clamp runs every frame because the missing list can shrink between frames; with
            // 8 rows the largest scroll is 3, and with 5 or fewer it is 0.
            materialScroll = Math.clamp(materialScroll, 0, Math.max(0, rows.size() - 5));
            // Shows at most five rows, spaced 11 px apart starting at y=90.
            for (int i = 0; i < 5 && i + materialScroll < rows.size(); i++)
                graphics.drawString(font, rows.get(i + materialScroll), 10, 90 + i * 11, BAD, false);
            return;
        }
        var status = Component.translatable("gui.ae2mm.factory.structure_short",
                Component.translatable(menu.formed() ? "gui.ae2mm.factory.formed" : "gui.ae2mm.factory.unformed"));
        // The status text is centred on x=44 by subtracting half its width.
        graphics.drawString(font, status, 44 - font.width(status) / 2, 10, menu.formed() ? GOOD : BAD, false);
        drawInfo(graphics, Component.translatable("gui.ae2mm.factory.parallel", " " + menu.parallel()), 10, TEXT);
        drawInfo(graphics, Component.translatable("gui.ae2mm.factory.duration", " " + menu.durationTicks()), 27, TEXT);
        drawInfo(graphics, Component.translatable("gui.ae2mm.factory.ae_status",
                Component.translatable(menu.connected() ? "gui.ae2mm.factory.connected" : "gui.ae2mm.factory.disconnected")),
                44, menu.connected() ? GOOD : TEXT);
        graphics.drawString(font, Component.translatable(menu.progress() > 0 ? "gui.ae2mm.factory.working"
                : menu.formed() ? "gui.ae2mm.factory.idle" : "gui.ae2mm.factory.waiting_structure"), 10, 64, TEXT, false);
        // Shows the dismantle click count out of 8, only once at least one click has been made.
        if (menu.dismantleClicks() > 0) graphics.drawString(font, Component.literal(menu.dismantleClicks() + "/8"), 126, 87, BAD, false);
    }

    private List<FormattedCharSequence> missingRows() {
        var rows = new ArrayList<FormattedCharSequence>();
        // Each missing stack's name and count is wrapped at 153 px, so one stack can take several
        // rows, and scrolling moves by wrapped rows.
        for (var stack : menu.missing()) rows.addAll(font.split(stack.getHoverName().copy().append(" ×" + stack.getCount()), 153));
        return rows;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Scrolling is handled only over the 162x65 list area at (7,86) in the slot layout; wheel
        // up moves toward the first row.
        if (menu.projectionSlot() && scrollY != 0 && isHovering(7, 86, 162, 65, x, y)) {
            materialScroll = Math.clamp(materialScroll + (scrollY > 0 ? -1 : 1), 0, Math.max(0, missingRows().size() - 5));
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    private void drawInfo(GuiGraphics graphics, Component value, int y, int color) {
        graphics.drawString(font, value, 94, y, color, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float tick) {
        // actions is empty in the slot layout, so this block runs only for the controller layout.
        if (!actions.isEmpty()) {
            boolean free = menu.getCarried().isEmpty();
            actions.get(0).active = free;
            // Every button needs an empty cursor; place is enabled only while unformed and
            // dismantle only while formed.
            actions.get(1).active = free && !menu.formed();
            actions.get(2).active = free && menu.formed();
            // The first button's label switches to hide while a projection is showing.
            actions.get(0).setMessage(Component.translatable(menu.projecting()
                    ? "gui.ae2mm.mystic_projection.hide" : "gui.ae2mm.factory.project"));
        }
        super.render(graphics, mouseX, mouseY, tick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Upgrade slots (36..39) list the cards they accept
        if (!menu.projectionSlot() || hoveredSlot == null || hoveredSlot.index < 36 || hoveredSlot.index >= 40 || !menu.getCarried().isEmpty()) { super.renderTooltip(graphics, mouseX, mouseY); return; }
        var lines = new ArrayList<Component>();
        // A hovered item's own tooltip comes first, then a blank separator line.
        if (hoveredSlot.hasItem()) { lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem())); lines.add(Component.empty()); }
        lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
        // Only kinds that FactoryUpgradeCards reports as available are listed, each with a limit
        // of 4.
        for (var kind : List.of(FactoryUpgradeCards.Kind.AE_SPEED, FactoryUpgradeCards.Kind.OVERLOAD))
            if (FactoryUpgradeCards.available(kind)) lines.add(Component.translatable("gui.ae2mm.upgrade_limit", kind.label(), 4).withStyle(ChatFormatting.GRAY));
        graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean released = guide.releasePress();
        // |= always calls effects.releasePress(), so both buttons release their press state even
        // when the guide button already returned true.
        if (effects != null) released |= effects.releasePress();
        if (released) { setDragging(false); return true; }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // The left icon column (24 px wide, 24 or 44 px tall) counts as inside the window, so
        // clicks there are not handled as clicks outside it.
        if (mouseX >= left - 24 && mouseX < left && mouseY >= top && mouseY < top + (effects == null ? 24 : 44)) return false;
        // In the slot layout the 24 px strip right of the image, down to top + 82, also counts as
        // inside.
        if (menu.projectionSlot() && mouseX >= left + imageWidth && mouseX < left + imageWidth + 24 && mouseY >= top && mouseY < top + 82) return false;
        return super.hasClickedOutside(mouseX, mouseY, left, top, button);
    }
}
