/*
 * Client screen for the sieve menu, with three states: the main view, an output-side configuration
 * page, and a full-screen choice selector shown while menu.selectorOpen() is true. changePage
 * flips configurationOpen, clears every widget and calls init again, which sizes the screen and
 * builds that page's widgets. Actions reach the server through send as numbered inventory button
 * clicks: 0 toggles auto-export, 100 and 101 follow page changes, 102 to 104 are the mode buttons,
 * side buttons use InfusionOutputSide ids, and 256 plus an index picks a selector choice. Mouse
 * handlers set controlPress on a consumed press so the matching release never reaches slot
 * handling.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.InfusionOutputSide;
import com.zendetor.SieveBlockEntity;
import com.zendetor.SieveMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.lwjgl.glfw.GLFW;

public final class SieveScreen extends AbstractContainerScreen<SieveMenu> {
    /**
     * Progress-arrow rectangle within TEXTURE, passed to FactoryProgressMask.
     */
    public static final int PROGRESS_X = 67;
    public static final int PROGRESS_Y = 33;
    public static final int PROGRESS_WIDTH = 24;
    public static final int PROGRESS_HEIGHT = 20;

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/ae_sieve_gui.png");
    /**
     * ARGB colours used by panel for its border, highlight and fill layers.
     */
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_SIZE = 136;

    /**
     * Rebuilt on every init; clicks are dispatched to these buttons by hand, and their releases
     * are collected in mouseReleased.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    /**
     * Created lazily the first time progress is positive, then kept across rebuilds.
     */
    private FactoryProgressMask progressMask;
    private AltarIconButton configuration;
    private boolean configurationOpen;
    private boolean controlPress;
    private int choicePage;
    private TextButton passive;
    private TextButton direct;
    private TextButton compact;
    /**
     * Nine columns by three rows, matching the 162×54 hit area in choiceAt.
     */
    private static final int CHOICES_PER_PAGE = 27;

    public SieveScreen(SieveMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    /**
     * True only on the main page, with no selector open and nothing on the cursor.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && !menu.selectorOpen() && menu.getCarried().isEmpty();
    }

    @Override
    protected void init() {
        // Set before super.init, because the base screen centres leftPos and topPos from
        // imageWidth and imageHeight.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        // Dropping old references lets the null checks in render and the mouse handlers skip
        // widgets the current page doesn't have.
        icons.clear();
        configuration = null;
        compact = null;
        direct = null;
        passive = null;
        menu.setConfigurationOpen(configurationOpen);

        if (configurationOpen) {
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"), b -> changePage(false), () -> false, null,
                    GuiIconSprites.RETURN);
            // Side buttons form a cross on a 32-pixel grid; renderLabels puts each label 8 right
            // of and 20 below its button.
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
        } else {
            // Negative x places these icons in the 24-pixel toolbar that renderBg draws left of
            // the main image.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
                if (minecraft.player != null) GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(
                        ResourceLocation.fromNamespaceAndPath("ae2mm", SieveBlockEntity.id(menu.isHammer()) + ".md")));
            }, () -> false, () -> Icon.HELP, null);
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), b -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
            // Shown only while auto-export is on; render re-syncs this every frame.
            configuration.visible = configuration.active = menu.autoExport();

            MutableComponent passiveLabel = Component.translatable("gui.ae2mm.sieve.passive");
            // Passive is at least 22 wide, otherwise label width plus 8. Each later button's x
            // follows from it: passive ends at 43+w, direct starts 3 pixels later at 46+w, and
            // with direct 22 wide, compact starts at 71+w.
            int sourceWidth = Math.max(22, font.width(passiveLabel) + 8);
            passive = addRenderableWidget(new TextButton(43, sourceWidth, passiveLabel, 102, menu::passive));
            passive.setTooltip(Tooltip.create(Component.translatable("gui.ae2mm.sieve.passive_tooltip")));
            direct = addRenderableWidget(new TextButton(46 + sourceWidth, 22, Component.literal("AE"), 103,
                    menu::direct));
            direct.setTooltip(Tooltip.create(Component.translatable("gui.ae2mm.sieve.direct_tooltip")));
            // Hammers get no compact button, so compact stays null.
            if (!menu.isHammer()) {
                MutableComponent compactLabel = Component.translatable("gui.ae2mm.sieve.compact");
                compact = addRenderableWidget(new TextButton(71 + sourceWidth,
                        Math.max(22, font.width(compactLabel) + 8), compactLabel, 104, menu::compact));
                compact.setTooltip(Tooltip.create(Component.translatable("gui.ae2mm.sieve.compact_tooltip")));
            }
        }
    }

    private AltarIconButton icon(int x, int y, Supplier<Component> title, Button.OnPress press,
            BooleanSupplier selected, Supplier<Icon> ae, GuiIconSprites project) {
        var button = new AltarIconButton(leftPos + x, topPos + y, title, press, selected, ae, project);
        icons.add(button);
        return addRenderableWidget(button);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()), () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void changePage(boolean open) {
        // The configuration page cannot open while auto-export is off.
        if (open && !menu.autoExport()) return;
        configurationOpen = open;
        send(open ? 101 : 100);
        setFocused(null);
        // Focus is cleared first so it doesn't stay on a removed widget; init then rebuilds the
        // page at its new size.
        clearWidgets();
        init();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        if (configurationOpen) {
            panel(g, leftPos, topPos, imageWidth, imageHeight);
            return;
        }
        // Main background is the 176×184 top-left region of a 256×256 sheet.
        g.blit(TEXTURE, leftPos, topPos, 0.0F, 0.0F, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        float progress = menu.progress();
        if (progress > 0) {
            if (progressMask == null) progressMask = new FactoryProgressMask(TEXTURE, PROGRESS_X, PROGRESS_Y,
                    PROGRESS_WIDTH, PROGRESS_HEIGHT);
            progressMask.draw(g, leftPos, topPos, progress);
        }
        // Left toolbar height follows toolbarHeight; the 80-high right panel holds four upgrade
        // slots.
        panel(g, leftPos - 24, topPos, 24, toolbarHeight());
        panel(g, leftPos + MAIN_WIDTH, topPos, 24, 80);
        // Upgrade slots are menu indices 62 to 65, stacked 18 pixels apart. The placeholder icon
        // is drawn only in empty slots.
        for (int i = 0; i < 4; i++) {
            int x = leftPos + 180;
            int y = topPos + 5 + i * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(62 + i).hasItem())
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
        }
    }

    private static void panel(GuiGraphics g, int x, int y, int width, int height) {
        g.fill(x, y, x + width, y + height, BORDER);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Coordinates here are relative to leftPos and topPos. For example, TOP's button at 60,30
        // gets its label centred at 68,50.
        if (!configurationOpen) return;
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        sideLabel(g, InfusionOutputSide.TOP, 68, 50);
        sideLabel(g, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(g, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(g, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(g, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(g, InfusionOutputSide.BACK, 100, 114);
    }

    private void sideLabel(GuiGraphics g, InfusionOutputSide side, int centerX, int y) {
        Component text = sideText(side);
        g.drawString(font, text, centerX - font.width(text) / 2, y, BORDER, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The selector replaces the whole screen: normal widgets and tooltips are not drawn.
        if (menu.selectorOpen()) {
            renderSelector(g, mouseX, mouseY);
            return;
        }
        // Passive is disabled while the cursor holds an item.
        if (passive != null) passive.active = menu.getCarried().isEmpty();
        // If auto-export turns off while the configuration page is open, this returns to the main
        // page and rebuilds its widgets within this frame.
        if (configurationOpen && !menu.autoExport()) changePage(false);
        if (configuration != null) configuration.visible = configuration.active = menu.autoExport();
        super.render(g, mouseX, mouseY, partial);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int x, int y) {
        // Hovering an upgrade slot with an empty cursor shows the slot's item tooltip, if any,
        // then a blank line and the list of accepted upgrades.
        if (!configurationOpen && hoveredSlot != null
                && hoveredSlot.index >= 62 && hoveredSlot.index < 66
                && menu.getCarried().isEmpty()) {
            var lines = new ArrayList<Component>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            lines.add(upgradeLine("item.ae2.speed_card"));
            // The overload card line appears only when the "ae2cs" mod is loaded.
            if (ModList.get().isLoaded("ae2cs")) lines.add(upgradeLine("gui.ae2mm.overload_card"));
            g.renderComponentTooltip(font, lines, x, y);
            return;
        }
        super.renderTooltip(g, x, y);
    }

    private Component upgradeLine(String key) {
        // Limit argument 4 matches the four upgrade slots.
        return Component.translatable("gui.ae2mm.upgrade_limit", Component.translatable(key),
                4).withStyle(ChatFormatting.GRAY);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (menu.selectorOpen()) {
            // Selector clicks either pick a cell, sending 256 plus its index, or hit the page
            // arrows in the strip 69 to 84 below the selector top: x 7 to 29 goes back, x 146 to
            // 168 goes forward.
            int choice = choiceAt(x, y);
            if (button == 0 && choice >= 0) send(256 + choice);
            else if (button == 0 && y >= selectorTop() + 69 && y < selectorTop() + 84) {
                if (x >= leftPos + 7 && x < leftPos + 30) turn(-1);
                if (x >= leftPos + 146 && x < leftPos + 169) turn(1);
            }
            // Every click is consumed while the selector is open, even one that hits nothing.
            controlPress = true;
            return true;
        }
        // Icons are checked before the base screen, so they win over any slot underneath.
        for (AltarIconButton icon : icons) {
            if (icon.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        if (passive != null && passive.mouseClicked(x, y, button)
                || direct != null && direct.mouseClicked(x, y, button)
                || compact != null && compact.mouseClicked(x, y, button)) {
            controlPress = true;
            return true;
        }
        // The configuration page swallows all remaining clicks, so no slot interaction happens
        // there.
        return configurationOpen || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The release is swallowed if the press was consumed here or if any icon reports a
        // release.
        boolean consumed = controlPress;
        controlPress = false;
        for (AltarIconButton icon : icons) consumed |= icon.releasePress();
        if (consumed || configurationOpen || menu.selectorOpen()) {
            // The base release handler is skipped, so dragging is ended here.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    // Clicks on the side panels do not count as outside the screen.
    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        // On the configuration page no click counts as outside; otherwise the two side panels
        // count as inside.
        if (configurationOpen) return false;
        if (x >= left + MAIN_WIDTH && x < left + MAIN_WIDTH + 24 && y >= top && y < top + 80) return false;
        if (x >= left - 24 && x < left && y >= top && y < top + toolbarHeight()) return false;
        return super.hasClickedOutside(x, y, left, top, button);
    }

    private int toolbarHeight() {
        // 64 fits the third toolbar icon at y 44 shown during auto-export; 44 fits two.
        return menu.autoExport() ? 64 : 44;
    }

    private int selectorTop() {
        // Centres the 68-pixel selector texture vertically.
        return (height - 68) / 2;
    }

    private int pages() {
        // Ceiling division with at least one page. For example, 28 choices give (28+26)/27 = 2
        // pages, and 0 give 1.
        return Math.max(1, (menu.choices().size() + CHOICES_PER_PAGE - 1) / CHOICES_PER_PAGE);
    }

    private void turn(int direction) {
        // Clamping keeps the page valid, and turn(0) re-clamps after the choice list shrinks.
        choicePage = Math.clamp(choicePage + direction, 0, pages() - 1);
    }

    private int choiceAt(double mouseX, double mouseY) {
        // Offsets are measured from the grid's 8-pixel inset. Cells repeat every 18 pixels with a
        // 16-pixel item area, so points in the 2-pixel gaps return -1. For example, x = 25 gives
        // column 1, since 25 % 18 = 7 < 16; the index is page*27 + row*9 + column.
        int x = (int) Math.floor(mouseX - leftPos - 8);
        int y = (int) Math.floor(mouseY - selectorTop() - 8);
        if (x < 0 || y < 0 || x >= 162 || y >= 54 || x % 18 >= 16 || y % 18 >= 16) return -1;
        int index = choicePage * CHOICES_PER_PAGE + (y / 18) * 9 + x / 18;
        return index < menu.choices().size() ? index : -1;
    }

    private static final ResourceLocation SELECTOR = ResourceLocation.parse(
            "ae2mm:textures/gui/ae_adaptive_compact_factory/crystal_catalyst_selector.png");

    private void renderSelector(GuiGraphics g, int mouseX, int mouseY) {
        renderTransparentBackground(g);
        int top = selectorTop();
        turn(0);
        g.blit(SELECTOR, leftPos, top, 0.0F, 0.0F, 176, 68, 256, 256);
        int hovered = choiceAt(mouseX, mouseY);
        for (int cell = 0; cell < CHOICES_PER_PAGE; cell++) {
            int choice = choicePage * CHOICES_PER_PAGE + cell;
            if (choice >= menu.choices().size()) break;
            int x = leftPos + 8 + (cell % 9) * 18;
            int y = top + 8 + (cell / 9) * 18;
            ItemStack stack = menu.choices().get(choice);
            // Selected tint first, then hover tint, with the item drawn on top.
            if (menu.selected(stack)) g.fill(x, y, x + 16, y + 16, 0x664A8DFF);
            if (choice == hovered) g.fill(x, y, x + 16, y + 16, 0x55FFFFFF);
            g.renderItem(stack, x, y);
        }
        if (pages() > 1) {
            panel(g, leftPos, top + 67, MAIN_WIDTH, 18);
            String page = (choicePage + 1) + " / " + pages();
            g.drawString(font, page, leftPos + (MAIN_WIDTH - font.width(page)) / 2, top + 72, BORDER, false);
            // An arrow is greyed at the first or last page.
            g.drawString(font, "<", leftPos + 14, top + 72, choicePage == 0 ? 0xFF777777 : BORDER, false);
            g.drawString(font, ">", leftPos + 156, top + 72,
                    choicePage + 1 == pages() ? 0xFF777777 : BORDER, false);
        }
        if (hovered >= 0) g.renderTooltip(font, menu.choices().get(hovered), mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!menu.selectorOpen()) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // Scrolling up goes to the previous page.
        if (scrollY != 0) turn(scrollY > 0 ? -1 : 1);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return menu.selectorOpen() || super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!menu.selectorOpen()) return super.keyPressed(key, scanCode, modifiers);
        // Escape or the inventory key closes only the selector through onClose; all other keys are
        // swallowed.
        if (key == GLFW.GLFW_KEY_ESCAPE || minecraft.options.keyInventory.matches(key, scanCode)) onClose();
        return true;
    }

    private final class TextButton extends AE2Button {
        private final BooleanSupplier selected;

        TextButton(int x, int width, Component label, int id, BooleanSupplier selected) {
            // All mode buttons share the row at y 82. Id 102 (passive) also resets to the first
            // page and asks the menu for the selector before the click is sent.
            super(leftPos + x, topPos + 82, width, 12, label, b -> {
                if (id == 102) {
                    choicePage = 0;
                    menu.requestSelector();
                }
                send(id);
            });
            this.selected = selected;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            // The sprite uses its highlighted state when hovered, focused or selected.
            g.blitSprite(SPRITES.get(active, isHoveredOrFocused() || selected.getAsBoolean()), getX(), getY(),
                    getWidth(), getHeight());
            // Grey when inactive, blue when selected, border colour otherwise.
            int color = !active ? 0xFF888888 : selected.getAsBoolean() ? 0xFF315C80 : BORDER;
            g.drawString(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2, getY() + 2, color,
                    false);
        }
    }

    @Override
    public void onClose() {
        // Backs out one level per call: selector first (also sending 100), then the configuration
        // page, then the screen itself.
        if (menu.selectorOpen()) {
            menu.closeSelector();
            send(100);
        } else if (configurationOpen) {
            changePage(false);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // Clears the menu's configuration flag so it doesn't outlive the screen.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
