/*
 * Draws and drives a two-page container screen. The main page shows a textured background, a
 * progress visual, a left toolbar of icon buttons and a right panel with one upgrade slot. The
 * configuration page shows a return button and six output-side toggles. Every page switch goes
 * through changePage, which stores the page, sends a button id to the server, clears the widgets
 * and re-runs init. init then rebuilds icons, controls and the configuration reference from
 * scratch and resizes the image. render calls updateConfiguration every frame, so the screen drops
 * back to the main page whenever auto-export is off.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.AEEnergizingMenu;
import com.zendetor.InfusionOutputSide;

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
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.ModList;

public final class AEEnergizingScreen extends AbstractContainerScreen<AEEnergizingMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/ae_energizing_orb_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath("ae2mm", "ae_energizing_orb.md");
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_WIDTH = 156;
    private static final int CONFIG_HEIGHT = 136;

    /**
     * icons and controls receive the same buttons, both filled by icon. mouseClicked walks
     * controls so a button can claim a click before the slots do, and mouseReleased walks icons to
     * release presses.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private final List<Button> controls = new ArrayList<>();
    private AltarIconButton configuration;
    /**
     * Only changePage writes this flag, so it survives the rebuild in init and picks the page for
     * layout, drawing, labels, click-outside and close.
     */
    private boolean configurationOpen;
    /**
     * Set when a control took the mouse-down, so the matching release is consumed too, even if no
     * icon reports a held press.
     */
    private boolean controlPress;

    public AEEnergizingScreen(AEEnergizingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = MAIN_WIDTH;
        this.imageHeight = MAIN_HEIGHT;
    }

    /**
     * True only on the main page with an empty cursor stack.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    private Component text(String suffix) {
        return Component.translatable("gui.ae2mm.latex." + suffix);
    }

    @Override
    protected void init() {
        // The size is set before super.init because super.init centres the image from imageWidth
        // and imageHeight to get leftPos and topPos. For example, the configuration page is
        // centred as 156 by 136.
        imageWidth = configurationOpen ? CONFIG_WIDTH : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_HEIGHT : MAIN_HEIGHT;
        super.init();
        icons.clear();
        controls.clear();
        configuration = null;
        // Tells the menu which page is showing on every rebuild. removed later resets it to false.
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // Offsets are relative to the image. The return button sits at x 132 of the 156-wide
            // panel.
            icon(132, 6, () -> Component.translatable("gui.ae2mm.return"), button -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            // The six side toggles form a cross, 36 px apart across and 32 px down. Each one sends
            // its side's buttonId and shows as selected from menu.isOutputSideEnabled.
            addSide(InfusionOutputSide.TOP, 70, 30);
            addSide(InfusionOutputSide.LEFT, 34, 62);
            addSide(InfusionOutputSide.FRONT, 70, 62);
            addSide(InfusionOutputSide.RIGHT, 106, 62);
            addSide(InfusionOutputSide.BOTTOM, 70, 94);
            addSide(InfusionOutputSide.BACK, 106, 94);
        } else {
            // x -20 places the toolbar buttons inside the 24-wide panel that renderBg draws left
            // of the image, stacked 20 px apart.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), button -> {
                if (minecraft.player != null)
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
            }, () -> false, () -> Icon.HELP, null);
            // Button id 0 toggles auto-export. Both the selected state and the icon are read from
            // menu.autoExport() on each draw.
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), button -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            // The reference is kept so updateConfiguration can hide this button. changePage(true)
            // also refuses to open while auto-export is off.
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    button -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        }
        // Runs after the buttons exist, so the configuration button's visibility is right from the
        // first frame.
        updateConfiguration();
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), button -> send(side.buttonId()), () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private AltarIconButton icon(int x, int y, Supplier<Component> label, Button.OnPress action,
                                 BooleanSupplier selected, Supplier<Icon> ae, GuiIconSprites sprite) {
        // Turns panel-relative offsets into screen coordinates, so this must run after super.init
        // has set leftPos and topPos.
        AltarIconButton button = new AltarIconButton(leftPos + x, topPos + y, label, action, selected, ae, sprite);
        icons.add(button);
        controls.add(button);
        return addRenderableWidget(button);
    }

    /**
     * Does nothing if there is no client or game mode. Otherwise the id reaches the server as an
     * inventory button click for this container.
     */
    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void changePage(boolean open) {
        // Opening is blocked while auto-export is off, but closing is always allowed.
        if (open && !menu.autoExport()) {
            return;
        }
        configurationOpen = open;
        send(open ? 102 : 100);
        // init only empties the lists, not the registered widgets. Without clearWidgets, the old
        // page's buttons would stay on screen beside the new ones.
        setFocused(null);
        clearWidgets();
        init();
    }

    private void updateConfiguration() {
        // If auto-export turns off while the configuration page is open, the main page is rebuilt.
        // The nested init calls this method again, but configurationOpen is false by then, so it
        // does not recurse.
        if (configurationOpen && !menu.autoExport()) {
            changePage(false);
        }
        // The reference is null on the configuration page.
        if (configuration != null) {
            configuration.visible = menu.autoExport();
            configuration.active = menu.autoExport();
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        if (configurationOpen) {
            panel(graphics, leftPos, topPos, imageWidth, imageHeight);
            return;
        }
        // Copies the top-left imageWidth by imageHeight region of the 256 by 256 texture.
        graphics.blit(TEXTURE, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 256, 256);
        EnergizingVisuals.progress(graphics, leftPos + 108, topPos + 40, menu.progress());
        // The left toolbar is 44 tall for two buttons and 64 when the third one at y 44 shows.
        // hasClickedOutside uses the same heights.
        panel(graphics, leftPos - 24, topPos, 24, menu.autoExport() ? 64 : 44);
        // The right panel's height comes from MultiplicationScreen.panelHeight with 26.
        // hasClickedOutside repeats this call, so clicks on the panel are not treated as outside.
        panel(graphics, leftPos + imageWidth, topPos, 24, MultiplicationScreen.panelHeight(menu, 26));
        // Draws the frame for upgrade slot 62, 4 px into the right panel. The upgrade placeholder
        // icon appears only while the slot is empty.
        for (int i = 0; i < 1; i++) {
            int x = leftPos + imageWidth + 4;
            int y = topPos + 5 + i * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(graphics);
            if (!menu.getSlot(62 + i).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(graphics);
            }
        }
    }

    /**
     * Draws three nested fills: a 1 px border, a 1 px light edge, then the panel colour inset by 2
     * px. For example, w 24 leaves a 20 px interior.
     */
    private void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + h, BORDER);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, LIGHT);
        graphics.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Returning without calling super means the default title and inventory labels are never
        // drawn on either page.
        if (!configurationOpen) {
            return;
        }
        // These coordinates are relative to the image, because the container screen translates to
        // leftPos and topPos before renderLabels.
        graphics.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        // Each label is centred 8 px right of its button's x and 20 px below its y. For example,
        // TOP's button is at (70, 30), so its label is centred at 78 with y 50.
        drawSideLabel(graphics, InfusionOutputSide.TOP, 78, 50);
        drawSideLabel(graphics, InfusionOutputSide.LEFT, 42, 82);
        drawSideLabel(graphics, InfusionOutputSide.FRONT, 78, 82);
        drawSideLabel(graphics, InfusionOutputSide.RIGHT, 114, 82);
        drawSideLabel(graphics, InfusionOutputSide.BOTTOM, 78, 114);
        drawSideLabel(graphics, InfusionOutputSide.BACK, 114, 114);
    }

    private void drawSideLabel(GuiGraphics graphics, InfusionOutputSide side, int centerX, int y) {
        Component label = sideText(side);
        // Subtracts half the text width to centre it. Integer division rounds odd widths toward
        // the left.
        graphics.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        for (Button control : controls) {
            // The first control that accepts the click wins, and the container's slot handling is
            // skipped.
            if (control.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = controlPress;
        controlPress = false;
        for (AltarIconButton icon : icons) {
            // |= makes every icon's releasePress run, instead of stopping at the first true.
            consumed |= icon.releasePress();
        }
        if (consumed) {
            // super.mouseReleased is skipped, so the dragging state has to be cleared here.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        // On the configuration page, no click counts as outside the window.
        if (configurationOpen) {
            return false;
        }
        // The right upgrade panel and the left toolbar lie outside the image but must not count as
        // outside clicks.
        if (x >= left + MAIN_WIDTH && x < left + MAIN_WIDTH + 24 && y >= top && y < top + MultiplicationScreen.panelHeight(menu, 26)) {
            return false;
        }
        if (x >= left - 24 && x < left && y >= top && y < top + (menu.autoExport() ? 64 : 44)) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }

    @Override
    public void onClose() {
        // Escape on the configuration page goes back to the main page instead of closing the
        // screen.
        if (configurationOpen) {
            changePage(false);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // Clears the menu's page flag whenever the screen goes away, whichever page was open.
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Syncs the page with the auto-export state before anything is drawn.
        updateConfiguration();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        if (configurationOpen) {
            return;
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // MultiplicationScreen.tooltip gets the first chance. When it returns true, no other
        // tooltip is drawn.
        if (MultiplicationScreen.tooltip(graphics, font, hoveredSlot, menu.getCarried(), mouseX, mouseY, this::getTooltipFromContainerItem)) {
            return;
        }
        // Applies only to slot 62 on the main page with an empty cursor. Any item in the slot is
        // listed first, followed by a blank line.
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 62 && hoveredSlot.index < 63 && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            addUpgradeLine(lines, Component.translatable("item.ae2.speed_card"), 4);
            // The overload card line is added only when the mod with id "ae2cs" is loaded.
            if (ModList.get().isLoaded("ae2cs"))
                addUpgradeLine(lines, Component.translatable("gui.ae2mm.overload_card"), 4);
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    private void addUpgradeLine(List<Component> lines, Component name, int limit) {
        // The card name and limit are format arguments of the translated line, shown in grey.
        lines.add(Component.translatable("gui.ae2mm.upgrade_limit", name, limit).withStyle(ChatFormatting.GRAY));
    }
}
