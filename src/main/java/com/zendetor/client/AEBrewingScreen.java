/*
 * Client screen for a brewing menu with two pages on the same menu. The main page shows a textured
 * background with water and progress drawings, side panels and two upgrade slots. The
 * output-configuration page shows six side toggles. init rebuilds all widgets for the page
 * selected by configurationOpen, and changePage flips that flag, reports it to the server as an
 * inventory button click, then reruns init. The icon buttons are kept in their own lists so that
 * presses and releases reach them before the container's slot handling. The configuration page can
 * only be reached while the menu reports auto-export on, and updateConfiguration leaves that page
 * as soon as it turns off.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.AEBrewingMenu;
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
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

public final class AEBrewingScreen extends AbstractContainerScreen<AEBrewingMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/ae_brewing_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath("ae2mm", "ae_brewing.md");
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_WIDTH = 156;
    private static final int CONFIG_HEIGHT = 136;
    /**
     * icon() adds every button to both lists. controls is used to route clicks and icons to
     * deliver releases.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private final List<Button> controls = new ArrayList<>();
    /**
     * Set only on the main page. It stays null while the configuration page is built, so
     * updateConfiguration skips it there.
     */
    private AltarIconButton configuration;
    private boolean configurationOpen;
    /**
     * Remembers that the last press landed on a control, so the matching release is consumed too.
     */
    private boolean controlPress;

    public AEBrewingScreen(AEBrewingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    /**
     * False while the configuration page is open or the cursor carries an item.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    private Component text(String suffix) {
        return Component.translatable("gui.ae2mm.latex." + suffix);
    }

    @Override
    protected void init() {
        // The size must be set before super.init, because super.init centres the screen by
        // computing leftPos and topPos from imageWidth and imageHeight.
        imageWidth = configurationOpen ? CONFIG_WIDTH : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_HEIGHT : MAIN_HEIGHT;
        super.init();
        // init runs again on every page change and resize, so the old buttons are dropped first.
        icons.clear();
        controls.clear();
        configuration = null;
        // The menu is told the current page on every rebuild.
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            icon(132, 6, () -> Component.translatable("gui.ae2mm.return"), button -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 70, 30);
            addSide(InfusionOutputSide.LEFT, 34, 62);
            addSide(InfusionOutputSide.FRONT, 70, 62);
            addSide(InfusionOutputSide.RIGHT, 106, 62);
            addSide(InfusionOutputSide.BOTTOM, 70, 94);
            addSide(InfusionOutputSide.BACK, 106, 94);
        } else {
            // An x offset of -20 places these icons inside the 24-pixel left panel, which renderBg
            // draws at leftPos - 24.
            icon(-20, 4, ButtonToolTips.OpenGuide::text, button -> {
                if (minecraft.player != null) {
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
                }
            }, () -> false, () -> Icon.HELP, null);
            icon(-20, 24, ButtonToolTips.AutoExport::text, button -> send(0), menu::autoExport, () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            // At y 44 this third icon needs the taller 64-pixel left panel, which renderBg only
            // draws while auto-export is on.
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"), button -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        }
        updateConfiguration();
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        // Each toggle sends its side's button id and shows as selected while the menu reports that
        // side enabled.
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()), () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    /**
     * x and y are offsets from the screen origin. The returned button is the one registered as a
     * renderable widget.
     */
    private AltarIconButton icon(int x, int y, Supplier<Component> label, Button.OnPress action, BooleanSupplier selected, Supplier<Icon> ae, GuiIconSprites sprite) {
        var button = new AltarIconButton(leftPos + x, topPos + y, label, action, selected, ae, sprite);
        icons.add(button);
        controls.add(button);
        return addRenderableWidget(button);
    }

    /**
     * Does nothing when there is no client or game mode.
     */
    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private void changePage(boolean open) {
        // Opening is refused while auto-export is off; closing is always allowed.
        if (open && !menu.autoExport()) {
            return;
        }
        configurationOpen = open;
        // The server gets id 102 for opening the configuration page and 100 for returning.
        send(open ? 102 : 100);
        // Focus and widgets are cleared before init so no button from the previous page stays
        // active.
        setFocused(null);
        clearWidgets();
        init();
    }

    /**
     * Runs at the end of init and on every frame. The configuration button is visible and
     * clickable only while auto-export is on.
     */
    private void updateConfiguration() {
        if (configurationOpen && !menu.autoExport()) {
            changePage(false);
        }
        if (configuration != null) {
            configuration.visible = menu.autoExport();
            configuration.active = menu.autoExport();
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float tick, int mx, int my) {
        if (configurationOpen) {
            panel(g, leftPos, topPos, imageWidth, imageHeight);
        } else {
            g.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
            BrewingVisuals.water(g, leftPos + 16, topPos + 18);
            BrewingVisuals.progress(g, leftPos + 86, topPos + 43, menu.progress());
            // The left panel is 44 pixels tall for two icons, or 64 when the auto-export-only
            // configuration icon is shown.
            panel(g, leftPos - 24, topPos, 24, menu.autoExport() ? 64 : 44);
            panel(g, leftPos + imageWidth, topPos, 24, MultiplicationScreen.panelHeight(menu, 44));
            // Draws backgrounds for menu slots 43 and 44 at x 180, with y 5 and 23. The upgrade
            // placeholder appears only in an empty slot.
            for (int i = 0; i < 2; i++) {
                int x = leftPos + 180;
                int y = topPos + 5 + i * 18;
                Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
                if (!menu.getSlot(43 + i).hasItem()) {
                    Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
                }
            }
        }
    }

    /**
     * Three nested fills give a 1-pixel border, a 1-pixel light edge and the panel face.
     */
    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, LIGHT);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Labels are drawn only on the configuration page, in coordinates relative to the screen
        // origin.
        if (!configurationOpen) {
            return;
        }
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        // Each label is centred 8 pixels right of its toggle and 20 pixels below it. For example,
        // TOP's button at (70, 30) gets its label centred at x 78, y 50.
        drawSideLabel(g, InfusionOutputSide.TOP, 78, 50);
        drawSideLabel(g, InfusionOutputSide.LEFT, 42, 82);
        drawSideLabel(g, InfusionOutputSide.FRONT, 78, 82);
        drawSideLabel(g, InfusionOutputSide.RIGHT, 114, 82);
        drawSideLabel(g, InfusionOutputSide.BOTTOM, 78, 114);
        drawSideLabel(g, InfusionOutputSide.BACK, 114, 114);
    }

    private void drawSideLabel(GuiGraphics g, InfusionOutputSide side, int centerX, int y) {
        var label = sideText(side);
        g.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Controls get the press before the container; the first one that accepts it ends the
        // search.
        for (var control : controls) {
            if (control.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A release is consumed if the press started on a control or any icon reports a pending
        // press. Clearing dragging stops the container from treating it as a slot drag.
        boolean consumed = controlPress;
        controlPress = false;
        // The |= evaluates releasePress on every icon rather than stopping at the first true.
        for (var icon : icons) {
            consumed |= icon.releasePress();
        }
        if (consumed) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        // On the configuration page no click counts as outside the window.
        if (configurationOpen) {
            return false;
        }
        // These regions match the right and left panels drawn in renderBg, so clicks there count
        // as inside the screen.
        if (x >= left + imageWidth && x < left + imageWidth + 24 && y >= top && y < top + MultiplicationScreen.panelHeight(menu, 44)) {
            return false;
        }
        if (x >= left - 24 && x < left && y >= top && y < top + (menu.autoExport() ? 64 : 44)) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }

    @Override
    public void onClose() {
        // Closing from the configuration page returns to the main page instead of closing the
        // screen.
        if (configurationOpen) {
            changePage(false);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // Ensures the menu does not keep the configuration flag after the screen goes away.
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        // Checked every frame so the page and button visibility follow auto-export changes coming
        // from the server.
        updateConfiguration();
        super.render(g, mx, my, tick);
        renderTooltip(g, mx, my);
        if (configurationOpen) {
            return;
        }
        // This 16 by 72 area at (16, 18) is where renderBg draws the water. The tooltip shows
        // fixed 8000 mB values and only when the cursor is empty.
        if (mx >= leftPos + 16 && mx < leftPos + 32 && my >= topPos + 18 && my < topPos + 90 && menu.getCarried().isEmpty()) {
            g.renderComponentTooltip(font, List.of(
                    new FluidStack(Fluids.WATER, 8000).getHoverName(),
                    Component.literal("8000 / 8000 mB"),
                    Component.translatable("gui.ae2mm.brewing.sealed_water")), mx, my);
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        // When MultiplicationScreen.tooltip reports that it drew a tooltip, nothing else is drawn.
        if (MultiplicationScreen.tooltip(g, font, hoveredSlot, menu.getCarried(), mx, my, this::getTooltipFromContainerItem)) return;
        // Slots 43 and 44 are the upgrade slots. Their tooltip is the item's own lines, a blank
        // separator, then the allowed upgrades. The overload card line is added only when the
        // "ae2cs" mod is loaded.
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 43
                && hoveredSlot.index < 45 && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            addUpgradeLine(lines, Component.translatable("item.ae2.speed_card"), 4);
            if (ModList.get().isLoaded("ae2cs")) {
                addUpgradeLine(lines, Component.translatable("gui.ae2mm.overload_card"), 4);
            }
            g.renderComponentTooltip(font, lines, mx, my);
            return;
        }
        super.renderTooltip(g, mx, my);
    }

    private void addUpgradeLine(List<Component> lines, Component name, int limit) {
        lines.add(Component.translatable("gui.ae2mm.upgrade_limit", name, limit).withStyle(ChatFormatting.GRAY));
    }
}
