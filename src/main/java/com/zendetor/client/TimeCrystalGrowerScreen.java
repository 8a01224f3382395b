/*
 * Draws the grower's two-page container screen and turns clicks on its icon buttons into container
 * button ids for the server. The main page shows the machine texture, a progress mask,
 * growth-stage sprites, a left panel of guide, auto-export and configuration buttons, and a right
 * panel with four upgrade slots. The 136×136 configuration page holds a return button and six
 * output-side toggles. Each page switch goes through changePage, which informs the server, drops
 * every widget and reruns init, so buttons always match the current page and size. The icon
 * buttons receive mouse presses before the container does.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.InfusionOutputSide;
import com.zendetor.TimeCrystalGrowerMenu;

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
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.ModList;

public final class TimeCrystalGrowerScreen extends AbstractContainerScreen<TimeCrystalGrowerMenu> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
        "ae2mm", "textures/gui/ae_time_crystal_grower_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath(
        "ae2mm", "ae_time_crystal_grower.md");
    /**
     * Block-atlas sprites for the two growth stages, drawn once menu.stage() reaches 1 and then 2.
     */
    private static final ResourceLocation FIRST_STAGE = ResourceLocation.parse(
        "justdirethings:block/time_crystal_budding_block_state_1");
    private static final ResourceLocation SECOND_STAGE = ResourceLocation.parse(
        "justdirethings:block/time_crystal_budding_block_state_2");
    private static final int PANEL = 0xFFCBCCD4;
    private static final int BORDER = 0xFF413F54;
    private static final int LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_SIZE = 136;
    /**
     * Buttons created by the latest init; the mouse handlers route presses and releases through
     * this list first.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private FactoryProgressMask progressMask;
    /**
     * Null on the configuration page; render re-syncs its visibility with auto-export every frame.
     */
    private AltarIconButton configuration;
    private boolean configurationOpen;
    /**
     * Set when an icon button takes a press, so the matching release is consumed as well.
     */
    private boolean controlPress;

    public TimeCrystalGrowerScreen(TimeCrystalGrowerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    @Override
    protected void init() {
        // The size must be set before super.init, which centres leftPos/topPos from
        // imageWidth/imageHeight and so decides where every button is placed.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        icons.clear();
        configuration = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"), button -> changePage(false),
                () -> false, null, GuiIconSprites.RETURN);
            // The side buttons form a cube net: top above front, left and right beside it, bottom
            // below it, and back to the right of bottom. Each label in renderLabels sits 8 right
            // of and 20 below its button.
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
        } else {
            // A negative x puts the button in the 24-wide panel drawn at leftPos - 24; at y 4, 24
            // and 44, three buttons need the 64-tall panel and two need the 44-tall one.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), button -> openGuide(),
                () -> false, () -> Icon.HELP, null);
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), button -> send(0),
                menu::autoExport, () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                button -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
            // The configuration button is shown only while auto-export is on, matching the guard
            // in changePage.
            configuration.visible = configuration.active = menu.autoExport();
        }
    }

    private AltarIconButton icon(int x, int y, Supplier<Component> title,
                                 Button.OnPress handler, BooleanSupplier activeState,
                                 Supplier<Icon> standardIcon, GuiIconSprites custom) {
        // The position is fixed from leftPos/topPos at creation, which is why a size change needs
        // a fresh init.
        AltarIconButton button = new AltarIconButton(leftPos + x, topPos + y, title, handler,
            activeState, standardIcon, custom);
        icons.add(button);
        return addRenderableWidget(button);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), button -> send(side.buttonId()),
            () -> menu.isOutputSideEnabled(side), null, null);
    }

    private void openGuide() {
        if (minecraft.player != null) {
            GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
        }
    }

    private Component sideText(InfusionOutputSide side) {
        // For example, TOP gives the key "gui.ae2mm.output_side.top".
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            // Ids used here: 0 toggles auto-export, 100 and 101 switch pages, and each side sends
            // its own buttonId.
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private void changePage(boolean open) {
        // Opening the configuration page is refused while auto-export is off.
        if (open && !menu.autoExport()) {
            return;
        }
        configurationOpen = open;
        send(open ? 101 : 100);
        // Focus is cleared because the focused button is about to be removed; clearWidgets then
        // init rebuild the page at the new size.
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
        graphics.blit(TEXTURE, leftPos, topPos, 0.0F, 0.0F, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        float progress = menu.progress();
        if (progress > 0.0F) {
            // Created on first use and covers a 24×18 region at 76,30 of the texture.
            if (progressMask == null) progressMask = new FactoryProgressMask(TEXTURE, 76, 30, 24, 18);
            progressMask.draw(graphics, leftPos, topPos, progress);
        }
        int stage = menu.stage();
        if (stage >= 1) stageIcon(graphics, 44, FIRST_STAGE);
        if (stage >= 2) stageIcon(graphics, 80, SECOND_STAGE);
        panel(graphics, leftPos - 24, topPos, 24, menu.autoExport() ? 64 : 44);
        // The right panel is 80 tall, enough for four 18-pixel slots starting at y 5 (the last
        // ends at 77).
        panel(graphics, leftPos + MAIN_WIDTH, topPos, 24, 80);
        // Upgrade slots 38..41 sit in the right-hand panel.
        for (int i = 0; i < 4; i++) {
            int x = leftPos + 180;
            int y = topPos + 5 + 18 * i;
            // The slot frame starts one pixel up and left of the item position.
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(graphics);
            if (!menu.getSlot(38 + i).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(graphics);
            }
        }
    }

    private void stageIcon(GuiGraphics graphics, int x, ResourceLocation texture) {
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(texture);
        // Both stage sprites share row 53, at x 44 for the first stage and x 80 for the second.
        graphics.blit(leftPos + x, topPos + 53, 0, 16, 16, sprite);
    }

    /**
     * Three nested fills give a 1-pixel border, a 1-pixel light edge, and the panel colour from 2
     * pixels inward.
     */
    private static void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The main page skips the default title and inventory labels because super is never
        // called.
        if (!configurationOpen) return;
        graphics.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        sideLabel(graphics, InfusionOutputSide.TOP, 68, 50);
        sideLabel(graphics, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(graphics, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(graphics, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(graphics, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(graphics, InfusionOutputSide.BACK, 100, 114);
    }

    private void sideLabel(GuiGraphics graphics, InfusionOutputSide side, int centerX, int y) {
        Component label = sideText(side);
        // Halving the text width centres the label on centerX.
        graphics.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // If auto-export is switched off while the configuration page is open, the screen falls
        // back to the main page on the next frame.
        if (configurationOpen && !menu.autoExport()) changePage(false);
        if (configuration != null) configuration.visible = configuration.active = menu.autoExport();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Upgrade slots 38–41 get a custom tooltip, but only on the main page and with nothing on
        // the cursor.
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 38
            && hoveredSlot.index < 42 && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            lines.add(upgradeLine("item.ae2.speed_card"));
            // The overload card line appears only when the mod with id "ae2cs" is loaded.
            if (ModList.get().isLoaded("ae2cs")) lines.add(upgradeLine("gui.ae2mm.overload_card"));
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
        } else {
            super.renderTooltip(graphics, mouseX, mouseY);
        }
    }

    private Component upgradeLine(String item) {
        // The per-card limit of 4 is passed to the translation as its second argument.
        return Component.translatable("gui.ae2mm.upgrade_limit", Component.translatable(item),
            4).withStyle(ChatFormatting.GRAY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The first button that accepts the press wins, and the container never sees that press.
        for (AltarIconButton icon : icons) {
            if (icon.mouseClicked(mouseX, mouseY, button)) {
                controlPress = true;
                return true;
            }
        }
        // On the configuration page, leftover clicks are consumed so they never reach slot
        // handling.
        return configurationOpen || super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean consumed = controlPress;
        controlPress = false;
        // Using |= calls releasePress on every button, even when an earlier one already returned
        // true.
        for (AltarIconButton icon : icons) consumed |= icon.releasePress();
        if (consumed || configurationOpen) {
            // Dragging is cleared so a consumed release does not leave the container in a drag
            // state.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        if (configurationOpen) return false;
        // Clicks inside the right or left panel count as inside, so they are not treated as clicks
        // outside the screen; the left panel's height follows auto-export just as in renderBg.
        if (mouseX >= guiLeft + MAIN_WIDTH && mouseX < guiLeft + MAIN_WIDTH + 24
                && mouseY >= guiTop && mouseY < guiTop + 80) return false;
        if (mouseX >= guiLeft - 24 && mouseX < guiLeft
                && mouseY >= guiTop && mouseY < guiTop + (menu.autoExport() ? 64 : 44)) return false;
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
    }

    @Override
    public void onClose() {
        // Closing from the configuration page returns to the main page instead.
        if (configurationOpen) changePage(false);
        else super.onClose();
    }

    @Override
    public void removed() {
        // The menu is reset to the main page whenever the screen goes away, including when it
        // closes from the configuration page.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
