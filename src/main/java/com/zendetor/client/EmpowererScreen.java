/*
 * Client screen for the empowerer menu with two pages. The main page draws the texture, a progress
 * mask, a left toolbar and a right upgrade panel. The configuration page shows a square panel of
 * six output-side toggles. Every page switch goes through changePage, which sends a button id to
 * the server, removes all widgets and re-runs init, so init rebuilds the icons and the image size
 * for the current page. A press on an icon is remembered through controlPress and each button's
 * releasePress, so the matching release is also consumed. The toolbar height and the configuration
 * icon follow menu.autoExport() on every frame.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.EmpowererMenu;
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

public final class EmpowererScreen extends AbstractContainerScreen<EmpowererMenu> {
    /**
     * Position and size of the progress region, relative to the GUI origin, passed to
     * FactoryProgressMask in renderBg.
     */
    public static final int PROGRESS_X = 104;
    public static final int PROGRESS_Y = 47;
    public static final int PROGRESS_WIDTH = 24;
    public static final int PROGRESS_HEIGHT = 20;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/gui/ae_empowerer_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "ae_empowerer.md");
    /**
     * ARGB colours used by panel() from the outside in: BORDER for the outer ring, LIGHT for the
     * inner ring, PANEL for the fill. BORDER is also the text colour of the labels.
     */
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    /**
     * Square size used for both the width and the height of the configuration page.
     */
    private static final int CONFIG_SIZE = 136;

    /**
     * Holds every icon made by icon(), is cleared in init, and is walked by mouseClicked and
     * mouseReleased before the base handling runs.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private FactoryProgressMask progressMask;
    /**
     * Both stay null on the configuration page, so render checks for null before updating them.
     */
    private AltarIconButton configuration;
    private AltarIconButton effects;
    private boolean configurationOpen;
    /**
     * Set when an icon consumed a press, so that the next release is swallowed as well.
     */
    private boolean controlPress;

    public EmpowererScreen(final EmpowererMenu menu, final Inventory inventory, final Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    public boolean isRecipeAreaAvailable() {
        // False on the configuration page and while the cursor holds an item.
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    @Override
    protected void init() {
        // The size must be set before super.init(), because the base class centres leftPos and
        // topPos from it. For example, on a 400-wide screen the main page gets leftPos (400-176)/2
        // = 112 and the configuration page gets (400-136)/2 = 132.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        // init runs again after clearWidgets on a page change, so old icons must leave the list or
        // they would still get clicks.
        icons.clear();
        configuration = null;
        effects = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // Return button near the right edge of the 136-wide panel.
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"), b -> changePage(false), () -> false,
                    null, GuiIconSprites.RETURN);
            // The six sides form a cross on a 32-pixel grid, and renderLabels centres each label 8
            // pixels right and 20 pixels below its button's position.
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
        } else {
            // An x of -20 places the toolbar icons inside the 24-wide panel that renderBg draws at
            // leftPos-24.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
                if (minecraft.player != null)
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
            }, () -> false, () -> Icon.HELP, null);
            // Id 0 toggles auto-export, and menu.autoExport() drives both the selected state and
            // the drawn icon.
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), b -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
            // The configuration button can be seen and clicked only while auto-export is on, and
            // render applies this again on every frame.
            configuration.visible = configuration.active = menu.autoExport();
            // Pinned 20 pixels above the bottom of the toolbar: with auto-export on the height is
            // 84 and y is 64, and with it off the height is 64 and y is 44, the slot of the hidden
            // configuration button.
            effects = icon(-20, toolbarHeight() - 20,
                    () -> Component.translatable("gui.ae2mm.world_interaction.disable_effects"),
                    b -> send(102), menu::effectsDisabled, null,
                    GuiIconSprites.DISABLE);
        }
    }

    private AltarIconButton icon(final int x, final int y, final Supplier<Component> title,
            final Button.OnPress press, final BooleanSupplier selected, final Supplier<Icon> ae,
            final GuiIconSprites project) {
        // Turns GUI-relative offsets into screen coordinates, so it only works after super.init()
        // has set leftPos and topPos. The ae and project arguments choose the image, and addSide
        // passes neither.
        final var icon = new AltarIconButton(leftPos + x, topPos + y, title, press, selected, ae, project);
        icons.add(icon);
        return addRenderableWidget(icon);
    }

    private void addSide(final InfusionOutputSide side, final int x, final int y) {
        // Sends the side's own button id, and shows the side as selected while the menu reports it
        // enabled.
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()), () -> menu.isOutputSideEnabled(side),
                null, null);
    }

    private Component sideText(final InfusionOutputSide side) {
        // Locale.ROOT keeps the lower-casing of the key the same on every default locale; for
        // example, TOP becomes gui.ae2mm.output_side.top.
        return Component
                .translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private void send(final int id) {
        // Does nothing while there is no game mode, for example before a level is joined.
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void changePage(final boolean open) {
        // The configuration page cannot be opened while auto-export is off. Id 101 reports opening
        // and 100 reports closing, and focus and widgets are dropped before init rebuilds the
        // page.
        if (open && !menu.autoExport())
            return;
        configurationOpen = open;
        send(open ? 101 : 100);
        setFocused(null);
        clearWidgets();
        init();
    }

    @Override
    protected void renderBg(final GuiGraphics g, final float tick, final int mouseX, final int mouseY) {
        if (configurationOpen) {
            // The configuration page is only a plain panel and skips the texture, the progress and
            // the side panels.
            panel(g, leftPos, topPos, imageWidth, imageHeight);
            return;
        }
        g.blit(TEXTURE, leftPos, topPos, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        // The mask is created the first time the progress is above zero; at zero nothing is drawn.
        final float progress = menu.progress();
        if (progress > 0) {
            if (progressMask == null)
                progressMask = new FactoryProgressMask(TEXTURE, PROGRESS_X, PROGRESS_Y, PROGRESS_WIDTH, PROGRESS_HEIGHT);
            progressMask.draw(g, leftPos, topPos, progress);
        }

        // The left toolbar's height follows toolbarHeight, and the right 24x80 panel holds the
        // four upgrade slots.
        panel(g, leftPos - 24, topPos, 24, toolbarHeight());
        panel(g, leftPos + MAIN_WIDTH, topPos, 24, 80);
        // Upgrade slots 42..45 on the right-hand panel
        for (int i = 0; i < 4; i++) {
            final int x = leftPos + 180;
            // The slots are 18 pixels apart, so i=3 lands at topPos+59. The slot frame is drawn
            // one pixel up and to the left, and the upgrade placeholder appears only in an empty
            // slot.
            final int y = topPos + 5 + 18 * i;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(42 + i).hasItem())
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
        }
    }

    private static void panel(final GuiGraphics g, final int x, final int y, final int width,
            final int height) {
        // Three nested fills, each inset by one more pixel, so a panel 24 wide has a PANEL fill 20
        // wide.
        g.fill(x, y, x + width, y + height, BORDER);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(final GuiGraphics g, final int mouseX, final int mouseY) {
        // This override never calls super, so the main page draws no title or inventory label.
        if (!configurationOpen)
            return;
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        sideLabel(g, InfusionOutputSide.TOP, 68, 50);
        sideLabel(g, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(g, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(g, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(g, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(g, InfusionOutputSide.BACK, 100, 114);
    }

    private void sideLabel(final GuiGraphics g, final InfusionOutputSide side, final int centerX,
            final int y) {
        final var label = sideText(side);
        // Centred by moving half the rendered width to the left of centerX.
        g.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    @Override
    public void render(final GuiGraphics g, final int mouseX, final int mouseY, final float tick) {
        // If auto-export turns off while the configuration page is open, the screen falls back to
        // the main page before drawing.
        if (configurationOpen && !menu.autoExport())
            changePage(false);
        // Auto-export can change without init running again, so the visibility and the
        // toolbar-bottom position are synced on every frame.
        if (configuration != null)
            configuration.visible = configuration.active = menu.autoExport();
        if (effects != null)
            effects.setY(topPos + toolbarHeight() - 20);
        super.render(g, mouseX, mouseY, tick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(final GuiGraphics g, final int x, final int y) {
        // The custom tooltip only appears over upgrade slots 42..45 on the main page with an empty
        // cursor; every other case uses the default.
        if (configurationOpen || hoveredSlot == null
                || hoveredSlot.index < 42
                || hoveredSlot.index >= 46
                || !menu.getCarried().isEmpty()) {
            super.renderTooltip(g, x, y);
            return;
        }
        final var lines = new ArrayList<Component>();
        // The item's own tooltip comes first, followed by a blank separator line.
        if (hoveredSlot.hasItem()) {
            lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
            lines.add(Component.empty());
        }
        lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
        lines.add(upgradeLine("item.ae2.speed_card"));
        // The extra card line only appears while the mod with id ae2cs is loaded.
        if (ModList.get().isLoaded("ae2cs"))
            lines.add(upgradeLine("gui.ae2mm.overload_card"));
        g.renderComponentTooltip(font, lines, x, y);
    }

    private Component upgradeLine(final String name) {
        // The translation receives the card's name and a fixed limit of 4, shown in gray.
        return Component.translatable("gui.ae2mm.upgrade_limit", Component.translatable(name),
                4).withStyle(ChatFormatting.GRAY);
    }

    @Override
    public boolean mouseClicked(final double x, final double y, final int button) {
        // Icons get the click first. On the configuration page every click counts as handled and
        // never reaches the base slot handling.
        for (final var icon : icons) {
            if (icon.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        return configurationOpen || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(final double x, final double y, final int button) {
        // The |= assignment runs releasePress on every icon, so each one clears its pressed flag
        // even after an earlier icon already matched.
        var consumed = controlPress;
        controlPress = false;
        for (final var icon : icons)
            consumed |= icon.releasePress();
        if (consumed || configurationOpen) {
            // Ends the base class's drag state for a release this screen swallows.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(final double x, final double y, final int left, final int top,
            final int button) {
        // Clicks over the side panels, and anywhere on the configuration page, count as inside the
        // window, so a held item is not treated as clicked outside.
        if (configurationOpen)
            return false;
        if (x >= left + MAIN_WIDTH && x < left + MAIN_WIDTH + 24 && y >= top && y < top + 80)
            return false;
        if (x >= left - 24 && x < left && y >= top && y < top + toolbarHeight())
            return false;
        return super.hasClickedOutside(x, y, left, top, button);
    }

    private int toolbarHeight() {
        // 84 pixels leave room for the configuration button, which only exists while auto-export
        // is on.
        return menu.autoExport() ? 84 : 64;
    }

    @Override
    public void onClose() {
        // Closing from the configuration page returns to the main page instead of closing the
        // screen.
        if (configurationOpen)
            changePage(false);
        else
            super.onClose();
    }

    @Override
    public void removed() {
        // Clears the menu's configuration flag so it does not stay set after the screen goes away.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
