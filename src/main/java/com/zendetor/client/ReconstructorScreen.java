/*
 * Draws the client screen for the reconstructor menu on two pages. The main page shows the machine
 * texture, a progress mask, a column of upgrade slots and a toolbar on the left. The output
 * configuration page is a plain square panel of six side toggles. init builds the widgets for
 * whichever page configurationOpen selects, and changePage flips that flag, tells the server, then
 * clears and rebuilds every widget. Each press reaches the server as an inventory button id
 * through send, and every frame render re-reads the menu's auto-export flag to adjust the page and
 * toolbar layout.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.InfusionOutputSide;
import com.zendetor.ReconstructorMenu;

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

public final class ReconstructorScreen extends AbstractContainerScreen<ReconstructorMenu> {
    /**
     * Texture-space rectangle of the progress arrow handed to FactoryProgressMask, covering x 76
     * to 100 and y 47 to 67 of the GUI image.
     */
    public static final int PROGRESS_X = 76;
    public static final int PROGRESS_Y = 47;
    public static final int PROGRESS_WIDTH = 24;
    public static final int PROGRESS_HEIGHT = 20;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_adaptive_compact_factory/circuit_cutter.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "ae_atomic_reconstructor.md");
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_SIZE = 136;

    /**
     * Every icon button on the current page; init empties and refills it so the click and release
     * handlers only test live widgets.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private FactoryProgressMask progressMask;
    /**
     * Both stay null on the configuration page, which is why render null-checks them.
     */
    private AltarIconButton configuration;
    private AltarIconButton effects;
    /**
     * Selects the page; it is a plain field, so it survives the clearWidgets and init cycle in
     * changePage.
     */
    private boolean configurationOpen;
    /**
     * Set when a press lands on one of this screen's icons so that the matching release is
     * swallowed instead of reaching the container.
     */
    private boolean controlPress;

    public ReconstructorScreen(ReconstructorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    public boolean isRecipeAreaAvailable() {
        // True only on the main page while nothing is held on the cursor.
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    @Override
    protected void init() {
        // The size must be set before super.init, which centres leftPos and topPos from imageWidth
        // and imageHeight; on a 400-wide window the 136 square page gets leftPos 132, while the
        // 176 wide main page gets 112.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        icons.clear();
        configuration = null;
        effects = null;
        // Re-sent on every rebuild so the menu's page flag always matches the page just built.
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"),
                    button -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            // The grid steps by 32 pixels; renderLabels puts each caption 8 right and 20 below its
            // icon's corner, e.g. TOP at 60,30 gets its label centred at 68,50.
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
        } else {
            icon(-20, 4, ButtonToolTips.OpenGuide::text, button -> {
                if (minecraft.player != null) {
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
                }
            }, () -> false, () -> Icon.HELP, null);
            // Sends button id 0; the selected state and the on or off icon are read from
            // menu.autoExport on every draw.
            icon(-20, 24, ButtonToolTips.AutoExport::text,
                    button -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    button -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
            // Offered only while auto-export is on; render keeps applying the same rule every
            // frame.
            configuration.visible = configuration.active = menu.autoExport();
            // Sits at toolbarHeight minus 20, which is 64 with auto-export on and 44 with it off,
            // so it moves up into the hidden configuration slot.
            effects = icon(-20, toolbarHeight() - 20,
                    () -> Component.translatable("gui.ae2mm.world_interaction.disable_effects"),
                    button -> send(102), menu::effectsDisabled,
                    null, GuiIconSprites.DISABLE);
        }
    }

    private AltarIconButton icon(int x, int y, Supplier<Component> title, Button.OnPress press,
            BooleanSupplier selected, Supplier<Icon> aeIcon, GuiIconSprites projectIcon) {
        AltarIconButton button = new AltarIconButton(leftPos + x, topPos + y, title,
                press, selected, aeIcon, projectIcon);
        icons.add(button);
        return addRenderableWidget(button);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), button -> send(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side."
                + side.name().toLowerCase(Locale.ROOT));
    }

    private void send(int buttonId) {
        // Does nothing while minecraft or its game mode is null.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    private void changePage(boolean open) {
        // The configuration page cannot be opened while auto-export is off.
        if (open && !menu.autoExport()) return;
        configurationOpen = open;
        // 101 opens the output configuration page, 100 closes it
        send(open ? 101 : 100);
        // Focus is dropped before clearWidgets so no removed widget remains focused, and init then
        // rebuilds the page at its new size.
        setFocused(null);
        clearWidgets();
        init();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        if (configurationOpen) {
            panel(g, leftPos, topPos, imageWidth, imageHeight);
            return;
        }
        // Copies the 176 by 184 main image out of a 256 by 256 texture sheet.
        g.blit(TEXTURE, leftPos, topPos, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        g.fill(leftPos + 150, topPos + 6, leftPos + 168, topPos + 24, PANEL);
        float progress = menu.progress();
        if (progress > 0.0F) {
            // The mask is created lazily on the first frame with progress above zero and is reused
            // afterwards.
            if (progressMask == null) progressMask = new FactoryProgressMask(
                    TEXTURE, PROGRESS_X, PROGRESS_Y, PROGRESS_WIDTH, PROGRESS_HEIGHT);
            progressMask.draw(g, leftPos, topPos, progress);
        }
        // The left toolbar follows toolbarHeight; the 24 by 80 panel on the right backs the
        // upgrade column.
        panel(g, leftPos - 24, topPos, 24, toolbarHeight());
        panel(g, leftPos + MAIN_WIDTH, topPos, 24, 80);
        // Upgrade slot column on the right, with a hint icon in empty slots.
        for (int i = 0; i < 4; i++) {
            // Column x 180 is 4 pixels inside the right panel; rows sit 18 apart at y 5, 23, 41
            // and 59, matching menu slots 38 to 41, and each slot frame is drawn one pixel up and
            // left.
            int x = leftPos + 180;
            int y = topPos + 5 + i * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(38 + i).hasItem())
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
        }
    }

    private static void panel(GuiGraphics g, int x, int y, int width, int height) {
        // Three nested fills give a one pixel border, a one pixel highlight and then the panel
        // colour.
        g.fill(x, y, x + width, y + height, BORDER);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // On the main page nothing is drawn here, and because super is never called the default
        // title and inventory labels are skipped as well.
        if (!configurationOpen) return;
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"),
                8, 9, BORDER, false);
        sideLabel(g, InfusionOutputSide.TOP, 68, 50);
        sideLabel(g, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(g, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(g, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(g, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(g, InfusionOutputSide.BACK, 100, 114);
    }

    private void sideLabel(GuiGraphics g, InfusionOutputSide side, int centre, int y) {
        Component text = sideText(side);
        // Centred by subtracting half the text width with integer division, so odd widths sit one
        // pixel left.
        g.drawString(font, text, centre - font.width(text) / 2, y, BORDER, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // If auto-export turns off while the configuration page is open, the screen falls back to
        // the main page before drawing.
        if (configurationOpen && !menu.autoExport()) changePage(false);
        if (configuration != null)
            configuration.visible = configuration.active = menu.autoExport();
        // Repositioned each frame because toolbarHeight can change without init running.
        if (effects != null) effects.setY(topPos + toolbarHeight() - 20);
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tooltip sits above the widgets.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // The upgrade tooltip applies only on the main page, for slots 38 to 41, with an empty
        // cursor; every other case keeps the default tooltip.
        boolean upgradeSlot = !configurationOpen && hoveredSlot != null
                && hoveredSlot.index >= 38
                && hoveredSlot.index < 42
                && menu.getCarried().isEmpty();
        if (!upgradeSlot) {
            super.renderTooltip(g, mouseX, mouseY);
            return;
        }
        List<Component> lines = new ArrayList<>();
        // A filled slot shows its item's own tooltip first, followed by a blank separator line.
        if (hoveredSlot.hasItem()) {
            lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
            lines.add(Component.empty());
        }
        lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
        lines.add(upgradeLine("item.ae2.speed_card"));
        // The overload card line appears only when a mod with id ae2cs is loaded.
        if (ModList.get().isLoaded("ae2cs"))
            lines.add(upgradeLine("gui.ae2mm.overload_card"));
        g.renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    private Component upgradeLine(String key) {
        // The translation receives the upgrade's name and the limit 4, and the line is drawn grey.
        return Component.translatable("gui.ae2mm.upgrade_limit",
                Component.translatable(key), 4).withStyle(ChatFormatting.GRAY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Icons are tested before super, and a hit records controlPress so mouseReleased also
        // claims the release.
        for (AltarIconButton icon : icons)
            if (icon.mouseClicked(mouseX, mouseY, button)) {
                controlPress = true; return true;
            }
        // On the configuration page every click is consumed and none reaches the container's slot
        // handling.
        return configurationOpen || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean claimed = controlPress;
        controlPress = false;
        // The non-short-circuiting |= means releasePress runs on every icon even after the release
        // has already been claimed.
        for (AltarIconButton icon : icons) claimed |= icon.releasePress();
        if (!claimed && !configurationOpen) return super.mouseReleased(mouseX, mouseY, button);
        // Because super is skipped here, dragging has to be cleared by hand.
        setDragging(false);
        return true;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft,
            int guiTop, int button) {
        // Clicks on the configuration page never count as outside, so they cannot drop the held
        // item.
        if (configurationOpen) return false;
        // Right column spans x 176 to 200 and y 0 to 80 from the image corner; the left toolbar
        // spans x -24 to 0 and a height of 64 or 84.
        if (mouseX >= guiLeft + MAIN_WIDTH && mouseX < guiLeft + MAIN_WIDTH + 24
                && mouseY >= guiTop && mouseY < guiTop + 80) return false;
        if (mouseX >= guiLeft - 24 && mouseX < guiLeft
                && mouseY >= guiTop && mouseY < guiTop + toolbarHeight()) return false;
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
    }

    private int toolbarHeight() {
        // The extra 20 pixels with auto-export on make room for the configuration icon at y 44.
        return menu.autoExport() ? 84 : 64;
    }

    @Override
    public void onClose() {
        // Closing from the configuration page returns to the main page instead of shutting the
        // screen.
        if (configurationOpen) changePage(false);
        else super.onClose();
    }

    @Override
    public void removed() {
        // The menu is told the configuration page is closed whenever the screen goes away,
        // whichever page was showing.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
