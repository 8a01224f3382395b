/*
 * Draws and drives a two-page container screen. The main page shows a textured background, a
 * fishing-rod progress visual, a left toolbar, three mode buttons, a block-unstackable toggle and
 * a right panel with four upgrade slots. The configuration page paints a panel over the texture
 * and shows a return button and six output-side toggles. Page changes go through changePage, which
 * stores the page, sends a button id, clears the widgets and re-runs init, rebuilding iconButtons
 * and outputConfigurationButton. Settings reach the server as inventory button clicks: 0 for
 * auto-export, 201–203 for modes, 204 for blocking unstackable items, and each side's buttonId.
 * render keeps the page in step with auto-export and adds a percentage tooltip over the progress
 * area.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;

import com.zendetor.AEFishMenu;
import com.zendetor.InfusionOutputSide;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

public final class AEFishScreen extends AbstractContainerScreen<AEFishMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "textures/gui/ae_fish_gui.png"
    );
    /**
     * The sheet size passed to blit so texture coordinates map one to one onto pixels.
     */
    private static final int TEXTURE_SIZE = 256;
    private static final int TOOLBAR_WIDTH = 24;
    /**
     * 44 is the toolbar height for two buttons. toolbarHeight grows it to 64 when the
     * configuration button shows.
     */
    private static final int TOOLBAR_HEIGHT = 44;
    private static final int PANEL_COLOR = 0xFFCBCCD4;
    private static final int BORDER_COLOR = 0xFF413F54;
    private static final int LIGHT_COLOR = 0xFFF2F2F2;
    /**
     * Used only by mouseReleased to release presses. Clicks go through normal widget handling,
     * because mouseClicked is not overridden.
     */
    private final List<AltarIconButton> iconButtons = new ArrayList<>();
    private AltarIconButton outputConfigurationButton;
    private boolean configurationOpen;

    public AEFishScreen(AEFishMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Both pages share 176 by 224, because init never changes the size.
        this.imageWidth = 176;
        this.imageHeight = 224;
    }

    @Override
    protected void init() {
        super.init();
        iconButtons.clear();
        outputConfigurationButton = null;
        // Tells the menu which page is showing on every rebuild. removed resets it to false.
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // addIcon takes screen coordinates, so callers add leftPos and topPos themselves;
            // addSide does this for the toggles. The return button sits at x 152 of the 176-wide
            // image.
            addIcon(leftPos + 152, topPos + 6, () -> Component.translatable("gui.ae2mm.return"), button -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            // The six side toggles form a cross, 36 px apart both across and down.
            addSide(InfusionOutputSide.TOP, 80, 36);
            addSide(InfusionOutputSide.LEFT, 44, 72);
            addSide(InfusionOutputSide.FRONT, 80, 72);
            addSide(InfusionOutputSide.RIGHT, 116, 72);
            addSide(InfusionOutputSide.BOTTOM, 80, 108);
            addSide(InfusionOutputSide.BACK, 116, 108);
        } else {
            // x -20 places the toolbar buttons inside the 24-wide panel drawn left of the image,
            // stacked 20 px apart.
            addIcon(leftPos - 20, topPos + 4, () -> ButtonToolTips.OpenGuide.text(), button -> FishGuide.open(minecraft.player), () -> false, () -> Icon.HELP, null);
            addIcon(leftPos - 20, topPos + 24, this::autoExportDescription, button -> sendSetting(0), menu::isAutoExportEnabled, () -> menu.isAutoExportEnabled() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            // Three mode buttons sit 20 px apart on y 113. For example, mode 2 goes at leftPos +
            // 80, sends 202, and shows as selected while menu.mode() is 2.
            for (int mode = 1; mode <= 3; mode++) {
                // Copied to a new local on each pass so every lambda keeps its own mode number.
                int selected = mode;
                addIcon(leftPos + 60 + (mode - 1) * 20, topPos + 113, () -> Component.translatable("gui.ae2mm.fish.mode." + selected), button -> sendSetting(200 + selected), () -> menu.mode() == selected, null, null);
            }
            // Sits just after the mode buttons at x 120 and sends 204.
            addIcon(leftPos + 120, topPos + 113, () -> Component.translatable("gui.ae2mm.fish.block_unstackable"), button -> sendSetting(204), menu::isBlockingUnstackable, null, null);
            // The reference is kept so updateOutputConfiguration can hide this button while
            // auto-export is off.
            outputConfigurationButton = addIcon(leftPos - 20, topPos + 44, () -> Component.translatable("gui.ae2mm.output_configuration"), button -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        }
        // Runs after the buttons exist, so the configuration button's visibility is right from the
        // first frame.
        updateOutputConfiguration();
    }

    private AltarIconButton addIcon(
            int x,
            int y,
            Supplier<Component> description,
            Button.OnPress onPress,
            BooleanSupplier selected,
            Supplier<Icon> aeIcon,
            GuiIconSprites projectIcon
    ) {
        AltarIconButton button = new AltarIconButton(
                x,
                y,
                description,
                onPress,
                selected,
                aeIcon,
                projectIcon
        );
        iconButtons.add(button);
        // Registering the button makes it render and receive input. The returned button lets
        // callers keep a reference.
        return addRenderableWidget(button);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        addIcon(
                leftPos + x,
                topPos + y,
                () -> Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT)),
                button -> sendSetting(side.buttonId()),
                () -> menu.isOutputSideEnabled(side),
                null,
                null
        );
    }

    /**
     * Builds a two-line tooltip: the heading, then the current on or off state. The state is read
     * on each call, so the text follows toggles.
     */
    private Component autoExportDescription() {
        return Component.empty()
                .append(ButtonToolTips.AutoExport.text())
                .append("\n")
                .append(menu.isAutoExportEnabled()
                        ? ButtonToolTips.AutoExportOn.text()
                        : ButtonToolTips.AutoExportOff.text());
    }

    private void sendSetting(int buttonId) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    private void changePage(boolean open) {
        // Opening is blocked while auto-export is off, but closing is always allowed.
        if (open && !menu.isAutoExportEnabled()) {
            return;
        }
        configurationOpen = open;
        sendSetting(open
                ? 102
                : 100);
        setFocused(null);
        // init adds fresh widgets without removing old ones, so the previous page's buttons must
        // be cleared first.
        clearWidgets();
        init();
    }

    private void updateOutputConfiguration() {
        // Read once so the page check and the visibility use the same value.
        boolean autoExportEnabled = menu.isAutoExportEnabled();
        if (configurationOpen && !autoExportEnabled) {
            // The nested init calls this method again with configurationOpen already false, so it
            // does not recurse.
            changePage(false);
        }
        if (outputConfigurationButton != null) {
            outputConfigurationButton.visible = autoExportEnabled;
            outputConfigurationButton.active = autoExportEnabled;
        }
    }

    private int toolbarHeight() {
        // Grows to 64 when the configuration button at y 44 is visible.
        return menu.isAutoExportEnabled() ? 64 : TOOLBAR_HEIGHT;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The texture is drawn on both pages. On the configuration page a fill covers it, leaving
        // 2 px of texture on the top and sides and 3 px at the bottom.
        graphics.blit(TEXTURE, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, TEXTURE_SIZE, TEXTURE_SIZE);
        if (configurationOpen) {
            graphics.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + imageHeight - 3, PANEL_COLOR);
        } else {
            drawProgress(graphics);
            int toolbarHeight = toolbarHeight();
            // All three fills end at leftPos, so the toolbar joins the image edge with no border
            // on its right.
            graphics.fill(leftPos - TOOLBAR_WIDTH, topPos, leftPos, topPos + toolbarHeight, BORDER_COLOR);
            graphics.fill(leftPos - TOOLBAR_WIDTH + 1, topPos + 1, leftPos, topPos + toolbarHeight - 1, LIGHT_COLOR);
            graphics.fill(leftPos - TOOLBAR_WIDTH + 2, topPos + 2, leftPos, topPos + toolbarHeight - 2, PANEL_COLOR);
            drawUpgradePanel(graphics);
        }
    }

    private void drawProgress(GuiGraphics graphics) {
        // The progress fraction is scaled to 24 px, so 0.5 gives 12. Truncation means any value
        // below 1/24 draws nothing.
        int height = (int) (24.0 * menu.getProcessingProgress());
        if (height <= 0) {
            return;
        }
        int left = leftPos + 76;
        // The scissor keeps only the bottom height pixels of the rod, so the rod fills upward. The
        // item is moved to (76, 78) and scaled by 1.5, so a 16 px item covers 24 px and ends
        // exactly at y 102.
        int top = topPos + 102 - height;
        graphics.enableScissor(left, top, leftPos + 100, topPos + 102);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos + 76, topPos + 78, 0.0F);
        graphics.pose().scale(1.5F, 1.5F, 1F);
        graphics.renderItem(new ItemStack(Items.FISHING_ROD), 0, 0);
        graphics.pose().popPose();
        graphics.disableScissor();
    }

    private void drawUpgradePanel(GuiGraphics graphics) {
        int x = leftPos + imageWidth;
        int y = topPos;
        int width = 24;
        // The panel height comes from MultiplicationScreen.panelHeight with 80. hasClickedOutside
        // repeats the call so clicks on the panel are not outside clicks.
        int height = MultiplicationScreen.panelHeight(menu, 80);
        graphics.fill(x, y, x + width, y + height, BORDER_COLOR);
        // The inner fills start at x rather than x + 1, so the panel has no border on its left
        // edge where it meets the image.
        graphics.fill(x, y + 1, x + width - 1, y + height - 1, LIGHT_COLOR);
        graphics.fill(x, y + 2, x + width - 2, y + height - 2, PANEL_COLOR);

        // Draws frames for upgrade slots 64 to 67, stacked 18 px apart from 5 px below the top.
        // The placeholder icon appears only in empty slots.
        for (int upgrade = 0; upgrade < 4; upgrade++) {
            int slotX = leftPos + imageWidth + 4;
            int slotY = topPos + 5 + upgrade * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(slotX - 1, slotY - 1).blit(graphics);
            if (!menu.getSlot(64 + upgrade).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(slotX, slotY).blit(graphics);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Returning without calling super means the default title and inventory labels are never
        // drawn on either page.
        if (!configurationOpen) {
            return;
        }
        graphics.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER_COLOR, false);
        // Each label is centred 8 px right of its button's x and 20 px below its y. For example,
        // TOP's button is at (80, 36), so its label is centred at 88 with y 56.
        drawSideLabel(graphics, InfusionOutputSide.TOP, 88, 56);
        drawSideLabel(graphics, InfusionOutputSide.LEFT, 52, 92);
        drawSideLabel(graphics, InfusionOutputSide.FRONT, 88, 92);
        drawSideLabel(graphics, InfusionOutputSide.RIGHT, 124, 92);
        drawSideLabel(graphics, InfusionOutputSide.BOTTOM, 88, 128);
        drawSideLabel(graphics, InfusionOutputSide.BACK, 124, 128);
    }

    private void drawSideLabel(GuiGraphics graphics, InfusionOutputSide side, int centerX, int y) {
        Component label = Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
        // Subtracts half the text width to centre it. Integer division rounds odd widths toward
        // the left.
        graphics.drawString(font, label, centerX - font.width(label) / 2, y, BORDER_COLOR, false);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // On the main page, clicks on the right upgrade panel do not count as outside the window.
        if (!configurationOpen
                && mouseX >= left + imageWidth
                && mouseX < left + imageWidth + TOOLBAR_WIDTH
                && mouseY >= top
                && mouseY < top + MultiplicationScreen.panelHeight(menu, 80)) {
            return false;
        }
        // On the configuration page no click counts as outside. On the main page, the left toolbar
        // area does not either.
        if (configurationOpen
                || (mouseX >= left - TOOLBAR_WIDTH
                && mouseX < left
                && mouseY >= top
                && mouseY < top + toolbarHeight())) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, left, top, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean wasButtonPress = false;
        for (AltarIconButton iconButton : iconButtons) {
            // |= makes every button's releasePress run, instead of stopping at the first true.
            wasButtonPress |= iconButton.releasePress();
        }
        if (wasButtonPress) {
            // super.mouseReleased is skipped, so the dragging state has to be cleared here.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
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
        // Clears the menu's page flag whenever the screen goes away.
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // MultiplicationScreen.tooltip gets the first chance. When it returns true, no other
        // tooltip is drawn.
        if (MultiplicationScreen.tooltip(graphics, font, hoveredSlot, menu.getCarried(), mouseX, mouseY, this::getTooltipFromContainerItem)) {
            return;
        }
        // Covers upgrade slots 64 to 67 on the main page. The upgrade list shows even while a
        // stack is carried, but the slot item's own lines need an empty cursor.
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 64 && hoveredSlot.index < 68) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            lines.add(Component.translatable("gui.ae2mm.upgrade_limit", Component.translatable("item.ae2.speed_card"), 4)
                    .withStyle(ChatFormatting.GRAY));
            // The overload card line is added only when the mod with id "ae2cs" is loaded.
            if (ModList.get().isLoaded("ae2cs")) {
                lines.add(Component.translatable("gui.ae2mm.upgrade_limit", Component.translatable("gui.ae2mm.overload_card"), 4)
                        .withStyle(ChatFormatting.GRAY));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Syncs the page with the auto-export state before anything is drawn.
        updateOutputConfiguration();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // The 24 by 24 hover area matches where the rod is drawn. The percentage is truncated, so
        // progress 0.874 shows 87.
        if (!configurationOpen && isHovering(76, 78, 24, 24, mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.translatable(
                    "gui.ae2mm.progress",
                    (int) (100.0 * menu.getProcessingProgress())
            ), mouseX, mouseY);
        }
    }
}
