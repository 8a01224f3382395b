/*
 * Draws the client screen for the salvaging table menu on two pages. The main page holds a
 * textured salvage button, three option toggles and a left toolbar of icons. The configuration
 * page holds six output side toggles. Every control press goes to the server as an inventory
 * button id, and changePage rebuilds every widget through init whenever configurationOpen changes.
 * render re-reads the menu each frame to enable options, show or hide the configuration icon and
 * leave the configuration page once auto-export turns off.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.InfusionOutputSide;
import com.zendetor.SalvagingTableMenu;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class SalvagingTableScreen extends AbstractContainerScreen<SalvagingTableMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_salvaging_table_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "ae_salvaging_table.md");
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_SIZE = 136;

    private final List<AltarIconButton> icons = new ArrayList<>();
    /**
     * The three option buttons, in order; render looks them up by position 1 and 2, so this order
     * matters.
     */
    private final List<AE2Button> options = new ArrayList<>();
    private Button salvage;
    /**
     * True from a press on the salvage button until the next mouse release of any kind, and it
     * selects the pressed texture.
     */
    private boolean salvagePressed;
    private AltarIconButton configuration;
    private boolean configurationOpen;
    private boolean controlPress;

    public SalvagingTableScreen(SalvagingTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    @Override
    protected void init() {
        // Size is set before super.init, which centres leftPos and topPos from it: 136 square for
        // configuration and 176 by 184 otherwise.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        icons.clear();
        options.clear();
        salvage = null;
        configuration = null;
        // Re-sent on every rebuild, so the menu's page flag always matches the page just built.
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"),
                    button -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
            // The configuration page stops here, leaving salvage null and options empty, which
            // render and mouseClicked both check.
            return;
        }
        icon(-20, 4, ButtonToolTips.OpenGuide::text, button -> {
            if (minecraft.player != null)
                GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
        }, () -> false, () -> Icon.HELP, null);
        // Sends id 114; the selected state comes from menu.allowsInput.
        icon(-20, 24, () -> Component.translatable("gui.ae2mm.salvage.input"),
                button -> send(114), menu::allowsInput,
                () -> Icon.ARROW_RIGHT, null);
        // Sends id 0; the icon and its selected state follow menu.autoExport on each draw.
        icon(-20, 44, ButtonToolTips.AutoExport::text, button -> send(0), menu::autoExport,
                () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
        configuration = icon(-20, 64, () -> Component.translatable("gui.ae2mm.output_configuration"),
                button -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        // Offered only while auto-export is on; render keeps this in step every frame.
        configuration.visible = configuration.active = menu.autoExport();
        // Salvage button drawn from the GUI texture: normal, hovered and pressed states.
        salvage = addRenderableWidget(new Button(leftPos + 94, topPos + 27, 22, 20,
                Component.translatable("gui.ae2mm.salvage.action"),
                button -> send(110),
                message -> message.get()) {
            @Override
            protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
                // Each state is a 22 by 20 cell at v 8, so u 184 is normal, 208 hovered or focused
                // and 232 pressed, with pressed taking priority.
                int u = salvagePressed ? 232 : isHoveredOrFocused() ? 208 : 184;
                g.blit(TEXTURE, getX(), getY(), u, 8, 22, 20, 256, 256);
            }
        });
        salvage.setTooltip(Tooltip.create(salvage.getMessage()));
        // The array index doubles as the option number: it picks the translation keys, sends
        // button id 111, 112 or 113, and places buttons at x 10, 63 and 116.
        String[] names = { "passive", "gems", "inventory" };
        for (int i = 0; i < names.length; i++) {
            final int option = i;
            MutableComponent label = Component.translatable("gui.ae2mm.salvage." + names[i]);
            AE2Button button = addRenderableWidget(new AE2Button(leftPos + 10 + i * 53, topPos + 72, 50, 18,
                    label, b -> send(111 + option)) {
                @Override
                protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partial) {
                    // Disabled buttons and options that are off use the default look; an active
                    // option that is on gets the highlighted sprite and coloured text.
                    if (!active || !menu.option(option)) {
                        super.renderWidget(g, mouseX, mouseY, partial);
                        return;
                    }
                    g.blitSprite(SPRITES.get(true, true), getX(), getY(), getWidth(), getHeight());
                    renderButtonText(g, font, 2, 0xFF517497, 0);
                }
            });
            button.setTooltip(Tooltip.create(
                    Component.translatable("gui.ae2mm.salvage." + names[i] + "_hint")));
            options.add(button);
        }
    }

    /**
     * Offsets are relative to the image corner; the button is both tracked in icons and registered
     * as a renderable widget.
     */
    private AltarIconButton icon(int x, int y, Supplier<Component> title, Button.OnPress press,
            BooleanSupplier selected, Supplier<Icon> aeIcon, GuiIconSprites projectIcon) {
        AltarIconButton button = new AltarIconButton(leftPos + x, topPos + y, title,
                press, selected, aeIcon, projectIcon);
        icons.add(button);
        return addRenderableWidget(button);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        // The selected state queries the menu every frame, so a toggle shows the server's state.
        icon(x, y, () -> sideText(side), button -> send(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private void send(int button) {
        // Does nothing while minecraft or its game mode is null.
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    private void changePage(boolean open) {
        // The configuration page cannot be opened while auto-export is off.
        if (open && !menu.autoExport()) return;
        configurationOpen = open;
        // 101 opens the output configuration page, 100 closes it
        send(open ? 101 : 100);
        // Focus is dropped before clearWidgets so no removed widget remains focused, and init
        // rebuilds the page.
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
        g.blit(TEXTURE, leftPos, topPos, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        // The toolbar panel is 84 tall with auto-export on to fit the configuration icon at y 64,
        // and 64 tall otherwise.
        panel(g, leftPos - 24, topPos, 24, menu.autoExport() ? 84 : 64);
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
        // The main page draws no labels, and because super is skipped the default title and
        // inventory labels are left out too.
        if (!configurationOpen) return;
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        sideLabel(g, InfusionOutputSide.TOP, 68, 50);
        sideLabel(g, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(g, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(g, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(g, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(g, InfusionOutputSide.BACK, 100, 114);
    }

    private void sideLabel(GuiGraphics g, InfusionOutputSide side, int centre, int y) {
        Component text = sideText(side);
        // Centred by subtracting half the text width with integer division.
        g.drawString(font, text, centre - font.width(text) / 2, y, BORDER, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // If auto-export switches off while the configuration page is open, the screen returns to
        // the main page before drawing.
        if (configurationOpen && !menu.autoExport()) changePage(false);
        if (configuration != null)
            configuration.visible = configuration.active = menu.autoExport();
        // Option 1 needs option 0 on, and option 2 also needs menu.owns; with option 0 off both
        // are greyed out and ignore clicks.
        if (!options.isEmpty()) {
            options.get(1).active = menu.option(0);
            options.get(2).active = menu.option(0) && menu.owns();
        }
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so the tooltip sits above the widgets.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tested in order: salvage button, then options, then icons, and the first hit claims the
        // click and sets controlPress.
        if (salvage != null && salvage.mouseClicked(mouseX, mouseY, button)) {
            controlPress = true;
            salvagePressed = true;
            return true;
        }
        for (AE2Button option : options)
            if (option.mouseClicked(mouseX, mouseY, button)) {
                controlPress = true; return true;
            }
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
        // Cleared on every release, even one that ends outside the button, so the pressed texture
        // cannot stick.
        salvagePressed = false;
        boolean claimed = controlPress;
        controlPress = false;
        // The non-short-circuiting |= means releasePress runs on every icon even after the release
        // has been claimed.
        for (AltarIconButton icon : icons) claimed |= icon.releasePress();
        if (!claimed && !configurationOpen)
            return super.mouseReleased(mouseX, mouseY, button);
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
        int width = 24;
        int height = menu.autoExport() ? 84 : 64;
        // The toolbar strip runs from 24 pixels left of the image to its edge, with the same 84 or
        // 64 height used in renderBg.
        if (mouseX >= guiLeft - width && mouseX < guiLeft
                && mouseY >= guiTop && mouseY < guiTop + height) return false;
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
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
        // The menu is told the configuration page is closed whenever the screen goes away.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
