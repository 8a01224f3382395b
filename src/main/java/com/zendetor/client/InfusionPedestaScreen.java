/*
 * Draws and handles the client screen for the infusion pedestal menu, which has two pages that
 * share one screen object. The main page shows a 3x3 input grid, the recipe area, progress
 * indicators, a left toolbar of icon buttons and a right panel of four upgrade slots. The
 * configuration page shows six output-side toggles. Switching pages sets configurationOpen, sends
 * a button id to the menu, clears the widgets and re-runs init, which resizes the panel and
 * rebuilds the buttons. Each frame first calls updateOutputConfiguration, so turning auto export
 * off leaves the configuration page and hides its toolbar button.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;

import com.zendetor.InfusionOutputSide;
import com.zendetor.InfusionPedestaMenu;
import com.mojang.math.Axis;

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

public final class InfusionPedestaScreen extends AbstractContainerScreen<InfusionPedestaMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "textures/gui/ae_infusion_ui.png"
    );
    /**
     * Sheet size passed to every blit, so u/v values are pixel offsets into a 256x256 image.
     */
    private static final int TEXTURE_SIZE = 256;
    private static final int TOOLBAR_WIDTH = 24;
    private static final int TOOLBAR_HEIGHT = 44;
    private static final int PROGRESS_BAR_X = 143;
    private static final int PROGRESS_BAR_Y = 40;
    /**
     * Width of the vertical progress bar, and the thickness of the horizontal bar drawn by
     * drawHorizontalEnergyBar.
     */
    static final int ENERGY_BAR_THICKNESS = 6;
    private static final int PROGRESS_BAR_HEIGHT = 18;
    /**
     * Recipe area rectangle relative to leftPos/topPos; renderBg draws its texture at this X/Y
     * with RECIPE_AREA_HEIGHT rows.
     */
    public static final int RECIPE_AREA_X = 89;
    public static final int RECIPE_AREA_Y = 34;
    public static final int RECIPE_AREA_WIDTH = 21;
    public static final int RECIPE_AREA_HEIGHT = 32;
    private static final int BORDER_COLOR = 0xFF413F54;

    /**
     * Holds the icon buttons built by the latest init; it is cleared there because clearWidgets
     * drops the old ones from the screen.
     */
    private final List<AltarIconButton> iconButtons = new ArrayList<>();
    /**
     * Only set on the main page, and null while the configuration page is built.
     */
    private AltarIconButton outputConfigurationButton;
    /**
     * Survives re-init; init forces it false whenever auto export is off.
     */
    private boolean configurationOpen;
    /**
     * Set when a press landed on an icon button, so the matching release is swallowed instead of
     * reaching slot handling.
     */
    private boolean controlPress;

    public InfusionPedestaScreen(InfusionPedestaMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 178;
    }

    @Override
    protected void init() {
        // Re-init, for example on resize, cannot keep the configuration page open once auto export
        // is off.
        configurationOpen &= menu.isAutoExportEnabled();
        imageWidth = configurationOpen ? 136 : 176;
        imageHeight = configurationOpen ? 136 : 178;
        // super.init derives leftPos/topPos from imageWidth/imageHeight, so sizes are set before
        // it and buttons are placed after it.
        super.init();
        iconButtons.clear();
        outputConfigurationButton = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // Return button near the right edge of the 136-wide configuration panel.
            addIcon(leftPos + 112, topPos + 6,
                    () -> Component.translatable("gui.ae2mm.return"),
                    button -> changePage(false), () -> false,
                    null, GuiIconSprites.RETURN);
            // Side buttons sit on a 32-pixel grid (columns 28/60/92, rows 30/62/94); renderLabels
            // centres each label 8 pixels right of and 20 below its button.
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
        } else {
            // Toolbar buttons sit 4 pixels inside the 24-wide left panel that starts at leftPos -
            // 24.
            addIcon(leftPos - 20, topPos + 4,
                    () -> ButtonToolTips.OpenGuide.text(),
                    button -> AltarGuide.open(minecraft.player),
                    () -> false, () -> Icon.HELP, null);
            addIcon(leftPos - 20, topPos + 24, this::autoExportDescription,
                    button -> sendSetting(0),
                    menu::isAutoExportEnabled,
                    () -> menu.isAutoExportEnabled() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF,
                    null);
            // This third button at topPos + 44 is why toolbarHeight grows from 44 to 64 when auto
            // export is on.
            outputConfigurationButton = addIcon(leftPos - 20, topPos + 44,
                    () -> Component.translatable("gui.ae2mm.output_configuration"),
                    button -> changePage(true), () -> false,
                    null, GuiIconSprites.DIRECTION);
        }
        updateOutputConfiguration();
    }

    /**
     * Callers pass either an AE icon supplier or a project sprite, with the other null; the button
     * is tracked for the mouse overrides and also registered as a widget.
     */
    private AltarIconButton addIcon(int x, int y,
                                    Supplier<Component> description, Button.OnPress onPress,
                                    BooleanSupplier selected, Supplier<Icon> aeIcon, GuiIconSprites projectIcon) {
        var button = new AltarIconButton(x, y, description, onPress, selected, aeIcon, projectIcon);
        iconButtons.add(button);
        return addRenderableWidget(button);
    }

    /**
     * The recipe area counts only on the main page and when the cursor holds no stack.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    /**
     * The tooltip key comes from the lower-cased enum name, e.g. LEFT gives
     * "gui.ae2mm.output_side.left"; a click sends side.buttonId() and the highlight reads the
     * menu's current side state.
     */
    private void addSide(InfusionOutputSide side, int x, int y) {
        addIcon(leftPos + x, topPos + y,
                () -> Component.translatable("gui.ae2mm.output_side." +
                        side.name().toLowerCase(Locale.ROOT)),
                button -> sendSetting(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component autoExportDescription() {
        return Component.empty().append(ButtonToolTips.AutoExport.text()).append("\n")
                .append(menu.isAutoExportEnabled() ? ButtonToolTips.AutoExportOn.text() : ButtonToolTips.AutoExportOff.text());
    }

    /**
     * Goes through the vanilla container button-click path to the server; nothing is sent without
     * a player game mode.
     */
    private void sendSetting(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    /**
     * Opening is refused while auto export is off, matching the visibility rule in
     * updateOutputConfiguration.
     */
    private void changePage(boolean open) {
        if (open && !menu.isAutoExportEnabled()) {
            return;
        }
        configurationOpen = open;
        // 102 opens, 100 closes the output configuration page on the menu side
        sendSetting(open ? 102 : 100);
        // Focus is cleared before clearWidgets so it cannot point at a button that is about to be
        // removed.
        setFocused(null);
        clearWidgets();
        init();
    }

    /**
     * Runs every frame as well as from init; changePage(false) rebuilds the widgets, and that init
     * runs this method again with configurationOpen already false.
     */
    private void updateOutputConfiguration() {
        boolean autoExportEnabled = menu.isAutoExportEnabled();
        if (configurationOpen && !autoExportEnabled) {
            changePage(false);
        }
        if (outputConfigurationButton != null) {
            outputConfigurationButton.visible = autoExportEnabled;
            outputConfigurationButton.active = autoExportEnabled;
        }
    }

    /**
     * 64 fits three toolbar buttons; 44 fits two, for when the output configuration button is
     * hidden.
     */
    private int toolbarHeight() {
        return menu.isAutoExportEnabled() ? 64 : TOOLBAR_HEIGHT;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The configuration page draws only this panel, with no slots, inventory or side panels.
        MachineGuiFrame.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
        if (configurationOpen) {
            return;
        }

        MachineGuiFrame.playerInventory(graphics, leftPos, topPos + 94 - 1, topPos + 152 - 1);

        // Input grid starts at 28,22 with an 18-pixel pitch.
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                MachineGuiFrame.slot(graphics, leftPos + 11 + 17 + 18 * column, topPos + 22 + 18 * row);
            }
        }

        graphics.blit(TEXTURE, leftPos + RECIPE_AREA_X, topPos + RECIPE_AREA_Y, 78, 34,
                60, RECIPE_AREA_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);
        drawProgress(graphics);

        // Left toolbar panel; its height follows the same rule that hasClickedOutside uses for the
        // clickable area.
        MachineGuiFrame.panel(graphics, leftPos - TOOLBAR_WIDTH, topPos, TOOLBAR_WIDTH, toolbarHeight());
        drawUpgradePanel(graphics);
    }

    /**
     * The crystal grows rightward up to 13 pixels and the bar fills from the bottom. With progress
     * 0.5: crystalWidth 6, filled 9, offset 9, so rows v 43 onward are drawn from PROGRESS_BAR_Y +
     * 9.
     */
    private void drawProgress(GuiGraphics graphics) {
        double progress = menu.getProcessingProgress();
        int crystalWidth = (int) (13 * progress);
        if (crystalWidth > 0) {
            graphics.blit(TEXTURE, leftPos + 11 + 82, topPos + 39, 204, 5,
                    crystalWidth, 23, TEXTURE_SIZE, TEXTURE_SIZE);
        }
        int filled = (int) (PROGRESS_BAR_HEIGHT * progress);
        if (filled > 0) {
            int offset = PROGRESS_BAR_HEIGHT - filled;
            graphics.blit(TEXTURE, leftPos + PROGRESS_BAR_X, topPos + PROGRESS_BAR_Y + offset,
                    176, 34 + offset, ENERGY_BAR_THICKNESS, filled, TEXTURE_SIZE, TEXTURE_SIZE);
        }
    }

    /**
     * Draws the empty strip (u 132, v 40), then the full strip (u 176, v 34) clipped by a scissor
     * to the filled length. Progress is clamped to 0..1, so with length 50 and progress 0.4 the
     * scissor spans x to x + 20.
     */
    static void drawHorizontalEnergyBar(GuiGraphics graphics, int x, int y, int length, double progress) {
        drawRotatedStrip(graphics, x, y, length, 132, 40);
        int filled = (int) (length * Math.clamp(progress, 0, 1));
        if (filled == 0) {
            return;
        }

        graphics.enableScissor(x, y, x + filled, y + ENERGY_BAR_THICKNESS);
        try {
            drawRotatedStrip(graphics, x, y, length, 176, 34);
        } finally {
            // The finally block keeps the scissor from leaking into later drawing if the blit
            // throws.
            graphics.disableScissor();
        }
    }

    // Draws a vertical bar texture rotated by 90 degrees so it runs horizontally
    private static void drawRotatedStrip(GuiGraphics graphics, int x, int y, int length, int u, int v) {
        // The translate then 90-degree Z rotation maps texture row r to screen x + length - r. The
        // strip's first row ends up at the right end, and its 6-pixel width becomes y to y + 6.
        var pose = graphics.pose();
        pose.pushPose();
        try {
            pose.translate(x + length, y, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(90));
            // A 1-row cap, then row v+1 repeated in chunks of at most 16, then the end cap from
            // row v+17. For length 40 the chunks are 16, 16 and 6, covering rows 1 to 38.
            graphics.blit(TEXTURE, 0, 0, u, v, ENERGY_BAR_THICKNESS, 1, TEXTURE_SIZE, TEXTURE_SIZE);
            for (int offset = 1; offset < length - 1; ) {
                int count = Math.min(16, length - 1 - offset);
                graphics.blit(TEXTURE, 0, offset, u, v + 1,
                        ENERGY_BAR_THICKNESS, count, TEXTURE_SIZE, TEXTURE_SIZE);
                offset += count;
            }
            graphics.blit(TEXTURE, 0, length - 1, u, v + PROGRESS_BAR_HEIGHT - 1,
                    ENERGY_BAR_THICKNESS, 1, TEXTURE_SIZE, TEXTURE_SIZE);
        } finally {
            // The pose is restored even on failure, so the rotation does not affect later drawing.
            pose.popPose();
        }
    }

    private void drawUpgradePanel(GuiGraphics graphics) {
        // Right panel starts at the main width (176), and its slots sit at leftPos + 180 with an
        // 18-pixel pitch. Menu slots 40 to 43 are the upgrade slots, and they show the placeholder
        // icon only while empty.
        int x = leftPos + imageWidth;
        int width = 24;
        int height = MultiplicationScreen.panelHeight(menu, 80);
        MachineGuiFrame.panel(graphics, x, topPos, width, height);
        for (int upgrade = 0; upgrade < 4; upgrade++) {
            int slotX = leftPos + 180;
            int slotY = topPos + 5 + upgrade * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(slotX - 1, slotY - 1).blit(graphics);
            if (!menu.getSlot(40 + upgrade).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(slotX, slotY).blit(graphics);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Replaces the default labels, so no title or inventory label is drawn on either page.
        // Coordinates here are relative to leftPos/topPos.
        if (configurationOpen) {
            graphics.drawString(font, Component.translatable("gui.ae2mm.output_configuration"),
                    8, 9, BORDER_COLOR, false);
            drawSideLabel(graphics, InfusionOutputSide.TOP, 68, 50);
            drawSideLabel(graphics, InfusionOutputSide.LEFT, 36, 82);
            drawSideLabel(graphics, InfusionOutputSide.FRONT, 68, 82);
            drawSideLabel(graphics, InfusionOutputSide.RIGHT, 100, 82);
            drawSideLabel(graphics, InfusionOutputSide.BOTTOM, 68, 114);
            drawSideLabel(graphics, InfusionOutputSide.BACK, 100, 114);
        }
    }

    private void drawSideLabel(GuiGraphics graphics, InfusionOutputSide side, int centerX, int y) {
        Component label = Component.translatable(
                "gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
        // Centres the label: x = centerX - width / 2.
        graphics.drawString(font, label, centerX - font.width(label) / 2, y, BORDER_COLOR, false);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // Clicks on the right upgrade panel or the left toolbar are kept inside the screen, so
        // they are not handled as clicks outside the window, which can drop the carried stack. On
        // the configuration page no click counts as outside.
        if (!configurationOpen
                && mouseX >= left + imageWidth && mouseX < left + imageWidth + TOOLBAR_WIDTH
                && mouseY >= top && mouseY < top + MultiplicationScreen.panelHeight(menu, 80)) {
            return false;
        }
        // The configuration page never counts clicks as outside
        if (configurationOpen
                || (mouseX >= left - TOOLBAR_WIDTH && mouseX < left
                && mouseY >= top && mouseY < top + toolbarHeight())) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, left, top, button);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Icon buttons get the press first; returning true keeps super from also treating it as a
        // slot click.
        for (AltarIconButton icon : iconButtons) {
            if (icon.mouseClicked(mouseX, mouseY, button)) {
                controlPress = true;
                return true;
            }
        }
        // On the configuration page all other clicks are consumed, so slots hidden behind the
        // smaller panel cannot be used.
        return configurationOpen || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean wasButtonPress = controlPress;
        controlPress = false;
        for (AltarIconButton iconButton : iconButtons) {
            // Every button's releasePress is called so each clears its own pressed state, even
            // after one has already reported a press.
            wasButtonPress |= iconButton.releasePress();
        }
        if (wasButtonPress || configurationOpen) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Escape on the configuration page goes back to the main page instead of closing the screen.
     */
    @Override
    public void onClose() {
        if (configurationOpen) {
            changePage(false);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // Resets the menu's page flag when the screen goes away, whichever page was showing.
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // MultiplicationScreen.tooltip gets first chance; a true result means it drew the tooltip.
        if (MultiplicationScreen.tooltip(graphics, font, hoveredSlot, menu.getCarried(), mouseX, mouseY,
                stack -> getTooltipFromContainerItem(stack))) {
            return;
        }

        // Upgrade slot tooltip: the item's own lines and a blank separator appear only if the slot
        // holds an item and the cursor is empty; the limit lines always follow.
        if (!configurationOpen
                && hoveredSlot != null
                && hoveredSlot.index >= 40
                && hoveredSlot.index < 44) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            lines.add(Component.translatable("gui.ae2mm.upgrade_limit",
                    Component.translatable("item.ae2.speed_card"),
                    4).withStyle(ChatFormatting.GRAY));
            // The overload card limit is listed only when the "ae2cs" mod is loaded.
            if (ModList.get().isLoaded("ae2cs")) {
                lines.add(Component.translatable("gui.ae2mm.upgrade_limit",
                        Component.translatable("gui.ae2mm.overload_card"),
                        4).withStyle(ChatFormatting.GRAY));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }

        super.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The page state is checked before drawing, so a page switch takes effect in the same
        // frame.
        updateOutputConfiguration();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // Progress percent is truncated, e.g. 0.756 shows 75.
        if (!configurationOpen
                && isHovering(PROGRESS_BAR_X, PROGRESS_BAR_Y, ENERGY_BAR_THICKNESS, PROGRESS_BAR_HEIGHT, mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.translatable(
                    "gui.ae2mm.progress", (int) (100 * menu.getProcessingProgress())), mouseX, mouseY);
        }
    }
}
