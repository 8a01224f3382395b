/*
 * Client screen for a bee nest menu that switches between a main page and an output-configuration
 * page. The main page has a textured background, a progress mask, a toolbar of icon buttons on the
 * left and four upgrade slots on the right; the configuration page has six side toggles. The
 * configurationOpen flag drives init, drawing, mouse handling and closing. changePage flips the
 * flag, sends a button id to the server through handleInventoryButtonClick and rebuilds the
 * widgets through init. The menu's auto-export state decides whether the configuration button
 * shows, and the page is forced closed when that state turns off.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.BeeNestMenu;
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

public final class BeeNestScreen extends AbstractContainerScreen<BeeNestMenu> {
    /**
     * Progress rectangle relative to the GUI origin, passed to FactoryProgressMask.
     */
    public static final int PROGRESS_X = 76;
    public static final int PROGRESS_Y = 47;
    public static final int PROGRESS_WIDTH = 24;
    public static final int PROGRESS_HEIGHT = 20;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_bee_nest_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "ae_bee_nest.md");
    /**
     * ARGB colours used by panel as outer ring, inner ring and fill; BORDER is also the text
     * colour.
     */
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_SIZE = 136;

    /**
     * Holds every button made by icon() so the mouse handlers can offer clicks to them before slot
     * handling; rebuilt on each init.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    /**
     * Created lazily on the first frame with positive progress, then kept across page changes.
     */
    private FactoryProgressMask progressMask;
    private AltarIconButton configuration;
    private boolean configurationOpen;
    /**
     * Set when a press landed on an icon so that the matching release is consumed too.
     */
    private boolean controlPress;

    public BeeNestScreen(BeeNestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    /**
     * False on the configuration page or while an item is carried.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    @Override
    protected void init() {
        // Size must be set before super.init, which centres leftPos and topPos from imageWidth and
        // imageHeight; the configuration page is a 136 by 136 square.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        // init runs again after clearWidgets in changePage, so stale buttons are dropped here and
        // would otherwise keep taking clicks.
        icons.clear();
        configuration = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"),
                    b -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
            return;
        }

        // Negative x puts the toolbar icons in the 24 pixel strip left of the main image, 20
        // pixels apart.
        icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
            if (minecraft.player != null) {
                GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
            }
        }, () -> false, () -> Icon.HELP, null);
        // Sends id 0; the selected state and the icon both read menu.autoExport on every use.
        icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), b -> send(0),
                menu::autoExport, () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF,
                null);
        configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        // The configuration button is only shown and clickable while auto export is on; render
        // re-syncs this every frame.
        configuration.visible = configuration.active = menu.autoExport();
    }

    /**
     * Converts GUI-relative x and y to screen coordinates, then registers the button both in icons
     * and as a renderable widget.
     */
    private AltarIconButton icon(int x, int y, Supplier<Component> title, Button.OnPress press,
            BooleanSupplier selected, Supplier<Icon> ae, GuiIconSprites project) {
        AltarIconButton icon = new AltarIconButton(leftPos + x, topPos + y, title, press,
                selected, ae, project);
        icons.add(icon);
        return addRenderableWidget(icon);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        // Each toggle sends the side's own button id, and its selected state reads the menu's
        // per-side flag.
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        // TOP gives the key gui.ae2mm.output_side.top; Locale.ROOT keeps the lowercasing
        // independent of the default locale.
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private void changePage(boolean open) {
        // Opening is refused while auto export is off, so the configuration page needs it.
        if (open && !menu.autoExport()) {
            return;
        }
        configurationOpen = open;
        // 101 opens the configuration page on the server, 100 closes it
        send(open ? 101 : 100);
        // Focus is cleared before the widgets are removed and rebuilt by init.
        setFocused(null);
        clearWidgets();
        init();
    }

    @Override
    protected void renderBg(GuiGraphics g, float tick, int mouseX, int mouseY) {
        if (configurationOpen) {
            panel(g, leftPos, topPos, imageWidth, imageHeight);
            return;
        }

        // Copies the 176 by 184 main image from a 256 by 256 texture.
        g.blit(TEXTURE, leftPos, topPos, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        float progress = menu.progress();
        if (progress > 0.0F) {
            if (progressMask == null) {
                progressMask = new FactoryProgressMask(TEXTURE, PROGRESS_X, PROGRESS_Y,
                        PROGRESS_WIDTH, PROGRESS_HEIGHT);
            }
            progressMask.draw(g, leftPos, topPos, progress);
        }

        // Toolbar height follows toolbarHeight; the right panel is 24 by 80 and holds four slots
        // 18 apart at y offsets 5, 23, 41 and 59.
        panel(g, leftPos - 24, topPos, 24, toolbarHeight());
        panel(g, leftPos + MAIN_WIDTH, topPos, 24, 80);
        // upgrade slots occupy menu slots 40..43
        for (int i = 0; i < 4; i++) {
            int x = leftPos + MAIN_WIDTH + 4;
            int y = topPos + 5 + 18 * i;
            // The slot frame sits one pixel up and left of the slot, and the upgrade placeholder
            // is drawn only while the slot is empty.
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(40 + i).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
            }
        }
    }

    private static void panel(GuiGraphics g, int x, int y, int width, int height) {
        // Three nested fills give a one pixel BORDER ring, a one pixel LIGHT ring and a PANEL
        // centre, so a 24 wide panel has a 20 wide centre.
        g.fill(x, y, x + width, y + height, BORDER);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        if (!configurationOpen) {
            return;
        }
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        // Each label is centred 8 pixels right of its button's x and 20 pixels below it; the TOP
        // button at 60,30 gives 68,50.
        sideLabel(g, InfusionOutputSide.TOP, 68, 50);
        sideLabel(g, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(g, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(g, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(g, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(g, InfusionOutputSide.BACK, 100, 114);
    }

    private void sideLabel(GuiGraphics g, InfusionOutputSide side, int centerX, int y) {
        Component label = sideText(side);
        // Centres the text: a label 30 pixels wide at centerX 68 starts at x 53.
        g.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float tick) {
        // If auto export was turned off while the configuration page is open, the screen returns
        // to the main page before drawing.
        if (configurationOpen && !menu.autoExport()) {
            changePage(false);
        }
        if (configuration != null) {
            configuration.visible = configuration.active = menu.autoExport();
        }
        super.render(g, mouseX, mouseY, tick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int x, int y) {
        // Upgrade slots 40 to 43 get their own tooltip when nothing is carried: the item's tooltip
        // and a blank line if the slot is filled, then the accepted upgrades, with the overload
        // card only when the ae2cs mod is loaded.
        if (!configurationOpen && hoveredSlot != null
                && hoveredSlot.index >= 40 && hoveredSlot.index < 44
                && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            lines.add(upgradeLine("item.ae2.speed_card"));
            if (ModList.get().isLoaded("ae2cs")) {
                lines.add(upgradeLine("gui.ae2mm.overload_card"));
            }
            g.renderComponentTooltip(font, lines, x, y);
        } else {
            super.renderTooltip(g, x, y);
        }
    }

    private Component upgradeLine(String name) {
        // Passes the upgrade name and a limit of 4 to the translation.
        return Component.translatable("gui.ae2mm.upgrade_limit", Component.translatable(name),
                4).withStyle(ChatFormatting.GRAY);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        for (AltarIconButton icon : icons) {
            if (icon.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        // On the configuration page every click is consumed, so the slot handling in super never
        // runs.
        return configurationOpen || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = controlPress;
        controlPress = false;
        for (AltarIconButton icon : icons) {
            // A non-short-circuit OR makes sure releasePress is called on every icon, not just up
            // to the first that reports a press.
            consumed |= icon.releasePress();
        }
        if (consumed || configurationOpen) {
            // super.mouseReleased is skipped here, so the dragging flag is cleared directly.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        if (configurationOpen) {
            return false;
        }
        // Clicks inside the right upgrade panel or the left toolbar are not treated as outside the
        // container, which for a carried item would throw it.
        if (x >= left + MAIN_WIDTH && x < left + MAIN_WIDTH + 24
                && y >= top && y < top + 80) {
            return false;
        }
        if (x >= left - 24 && x < left && y >= top && y < top + toolbarHeight()) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }

    private int toolbarHeight() {
        // 44 fits the two toolbar buttons at y 4 and 24; 64 also fits the configuration button at
        // y 44.
        return menu.autoExport() ? 64 : 44;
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
        // Resets the menu's flag whatever page was open when the screen went away.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
