/*
 * Container screen for the machine with two pages, chosen by configurationOpen. The main page has
 * the textured panel, a progress overlay, a left toolbar and a column of four upgrade slots. The
 * output-configuration page is a plain panel with six side toggles. changePage flips the page,
 * tells the server through button ids 100 and 101, and rebuilds the widgets through init, which
 * resizes the panel and tells the menu which page is shown. Icon buttons get mouse events before
 * the container, so their presses never reach slots. The configuration page is reachable only
 * while auto-export is on.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.InfusionOutputSide;
import com.zendetor.WorldInteractionMenu;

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

public final class WorldInteractionScreen extends AbstractContainerScreen<WorldInteractionMenu> {
    /**
     * Progress overlay rectangle relative to the panel's top-left, handed to FactoryProgressMask.
     */
    public static final int PROGRESS_X = 96;
    public static final int PROGRESS_Y = 39;
    public static final int PROGRESS_WIDTH = 24;
    public static final int PROGRESS_HEIGHT = 18;

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "textures/gui/ae_world_interaction_machine_gui.png"
    );
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm",
            "ae_world_interaction_machine.md"
    );
    /**
     * ARGB colours for the three nested panel layers; BORDER also colours label text.
     */
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    /**
     * The main page is 176×184; the configuration page is a 136-pixel square.
     */
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_SIZE = 136;

    /**
     * Holds the buttons built by the latest init; it is cleared and refilled on every rebuild.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    /**
     * Created lazily the first time any progress needs drawing, then reused.
     */
    private FactoryProgressMask progressMask;
    /**
     * Holds the configuration button, or null while the configuration page is shown.
     */
    private AltarIconButton configuration;
    private boolean configurationOpen;
    /**
     * Set when a press lands on an icon so that the matching release is consumed too.
     */
    private boolean controlPress;

    public WorldInteractionScreen(WorldInteractionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    @Override
    protected void init() {
        // Size must be set before super.init, because that call centres the panel from imageWidth
        // and imageHeight to compute leftPos and topPos.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        icons.clear();
        configuration = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // The side toggles form a cross: top above front, left and right beside it, bottom
            // below front, and back below right.
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"), button -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
        } else {
            // The main toolbar buttons sit 20 pixels left of the panel in 20-pixel steps: guide,
            // auto-export (id 0), disable effects (id 102), and output configuration.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), button -> {
                if (minecraft.player != null) {
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
                }
            }, () -> false, () -> Icon.HELP, null);
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), button -> send(0),
                    menu::autoExport, () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            icon(-20, 44, () -> Component.translatable("gui.ae2mm.world_interaction.disable_effects"),
                    button -> send(102), menu::effectsDisabled, null, GuiIconSprites.DISABLE);
            configuration = icon(-20, 64, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    button -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
            // The configuration button exists only while auto-export is on; toolbarHeight grows
            // from 64 to 84 to cover it.
            configuration.visible = configuration.active = menu.autoExport();
        }
    }

    private AltarIconButton icon(
            int x,
            int y,
            Supplier<Component> title,
            Button.OnPress press,
            BooleanSupplier selected,
            Supplier<Icon> ae,
            GuiIconSprites project
    ) {
        // Coordinates are relative to the panel. Each button is registered both as a widget and in
        // icons, so the mouse overrides see it first.
        var icon = new AltarIconButton(leftPos + x, topPos + y, title, press, selected, ae, project);
        icons.add(icon);
        return addRenderableWidget(icon);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), button -> send(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    /**
     * The id reaches the server as a container button click; nothing is sent without a game mode.
     */
    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Opening is refused while auto-export is off. Focus is cleared before the widgets are
     * removed, so no discarded button stays focused.
     */
    private void changePage(boolean open) {
        if (open && !menu.autoExport()) {
            return;
        }
        configurationOpen = open;
        send(open ? 101 : 100);
        setFocused(null);
        clearWidgets();
        init();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        if (configurationOpen) {
            panel(graphics, leftPos, topPos, imageWidth, imageHeight);
            return;
        }

        // Copies the 176×184 main panel from a 256×256 texture sheet.
        graphics.blit(TEXTURE, leftPos, topPos, 0F, 0F, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        var progress = menu.progress();
        if (progress > 0F) {
            if (progressMask == null) {
                progressMask = new FactoryProgressMask(
                        TEXTURE,
                        PROGRESS_X,
                        PROGRESS_Y,
                        PROGRESS_WIDTH,
                        PROGRESS_HEIGHT
                );
            }
            progressMask.draw(graphics, leftPos, topPos, progress);
        }

        // The left toolbar panel follows toolbarHeight, and the right 24×80 panel holds the
        // upgrade slots.
        panel(graphics, leftPos - 24, topPos, 24, toolbarHeight());
        panel(graphics, leftPos + MAIN_WIDTH, topPos, 24, 80);
        // Slots 48 to 51 are upgrade slots, stacked 18 pixels apart from y + 5. An empty slot
        // shows the upgrade placeholder, and each frame sits one pixel outside its slot.
        for (var slot = 0; slot < 4; slot++) {
            var x = leftPos + 180;
            var y = topPos + 5 + slot * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(graphics);
            if (!menu.getSlot(48 + slot).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(graphics);
            }
        }
    }

    private int toolbarHeight() {
        return menu.autoExport() ? 84 : 64;
    }

    private static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Three nested fills: a one-pixel border, a one-pixel light edge, then the panel colour.
        graphics.fill(x, y, x + width, y + height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The main page draws no title or inventory labels, because this override never calls
        // super.
        if (!configurationOpen) {
            return;
        }
        graphics.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        // Each label is centred 8 right of and 20 below its button's corner; the TOP button at
        // (60, 30) gets its label centred at x 68, y 50.
        sideLabel(graphics, InfusionOutputSide.TOP, 68, 50);
        sideLabel(graphics, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(graphics, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(graphics, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(graphics, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(graphics, InfusionOutputSide.BACK, 100, 114);
    }

    /**
     * True while the main machine page is shown and nothing is carried on the cursor.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    private void sideLabel(GuiGraphics graphics, InfusionOutputSide side, int centerX, int y) {
        var text = sideText(side);
        // Subtracting half the text width centres the string on centerX.
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, BORDER, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // If auto-export is turned off while the configuration page is open, the screen falls back
        // to the main page. The configuration button's visibility is also resynced every frame.
        if (configurationOpen && !menu.autoExport()) {
            changePage(false);
        }
        if (configuration != null) {
            configuration.visible = configuration.active = menu.autoExport();
        }
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Hovering an upgrade slot on the main page with an empty cursor replaces the normal
        // tooltip. It shows the item's own tooltip (if any), then a blank line, then the accepted
        // upgrades. The overload card is listed only when ae2cs is loaded.
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 48 && hoveredSlot.index < 52
                && menu.getCarried().isEmpty()) {
            var lines = new ArrayList<Component>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            lines.add(upgradeLine("item.ae2.speed_card"));
            if (ModList.get().isLoaded("ae2cs")) {
                lines.add(upgradeLine("gui.ae2mm.overload_card"));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        } else {
            super.renderTooltip(graphics, mouseX, mouseY);
        }
    }

    /**
     * Shows the upgrade name with a limit of 4, in gray.
     */
    private Component upgradeLine(String itemKey) {
        return Component.translatable(
                "gui.ae2mm.upgrade_limit",
                Component.translatable(itemKey),
                4
        ).withStyle(ChatFormatting.GRAY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The first icon that accepts the click consumes it. On the configuration page every other
        // click is swallowed, so the slots beneath stay unreachable.
        for (var icon : icons) {
            if (icon.mouseClicked(mouseX, mouseY, button)) {
                controlPress = true;
                return true;
            }
        }
        return configurationOpen || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        var consumed = controlPress;
        controlPress = false;
        // |= still calls releasePress on every icon, so each one clears its press state even after
        // an earlier one reports true.
        for (var icon : icons) {
            consumed |= icon.releasePress();
        }
        if (consumed || configurationOpen) {
            // Because super is skipped here, the drag state has to be ended by hand.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        if (configurationOpen) {
            return false;
        }
        if (mouseX >= guiLeft + MAIN_WIDTH && mouseX < guiLeft + MAIN_WIDTH + 24
                && mouseY >= guiTop && mouseY < guiTop + 80) {
            return false;
        }
        if (mouseX >= guiLeft - 24 && mouseX < guiLeft
                && mouseY >= guiTop && mouseY < guiTop + toolbarHeight()) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
    }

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
        // Clears the menu's page flag so it never outlives the screen.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
