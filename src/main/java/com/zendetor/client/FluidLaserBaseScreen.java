/*
 * Draws and drives the fluid laser base menu as one screen with two pages. The main page shows the
 * texture, three fluid tanks, a progress strip, a left toolbar and a right upgrade sidebar. The
 * configuration page shrinks to a plain panel with six output-side toggles. Switching pages sets
 * configurationOpen and reruns init, which resizes the screen, rebuilds the buttons and syncs the
 * flag to the menu. Button actions reach the server as numeric inventory button ids through send.
 * render calls updateConfiguration every frame, so the page and the toggle follow the menu's auto
 * export state.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.FluidLaserBaseMenu;
import com.zendetor.InfusionOutputSide;
import com.zendetor.integration.IndustrialForegoingAddons;
import com.zendetor.laser.FluidLaserSlots;
import com.mojang.blaze3d.systems.RenderSystem;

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
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Fluid laser base screen with a toolbar on the left, an upgrade sidebar on the right
 * and a separate output side configuration page.
 */
public final class FluidLaserBaseScreen extends AbstractContainerScreen<FluidLaserBaseMenu> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_fluid_laser_base_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "ae_fluid_laser_base.md");
    /**
     * ARGB fill colours written as signed ints; panel() layers them from the outer edge inward as
     * BORDER, LIGHT, then PANEL.
     */
    private static final int PANEL = -3420972;
    private static final int BORDER = -12501164;
    private static final int LIGHT = -855310;
    /**
     * The main page size matches the area blitted from the top-left of the 256x256 texture sheet;
     * the configuration page uses the smaller size below it.
     */
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 224;
    private static final int CONFIG_WIDTH = 156;
    private static final int CONFIG_HEIGHT = 136;

    /**
     * Both lists are cleared and refilled by init; controls get the first chance at mouse clicks
     * and icons are asked to release their pressed state on mouse release.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private final List<Button> controls = new ArrayList<>();
    /**
     * Output configuration toggle on the main page, kept so updateConfiguration can hide it; null
     * while the configuration page is shown.
     */
    private AltarIconButton configuration;
    private boolean configurationOpen;
    /**
     * Set when a click was consumed by a control or a tank, so the matching mouse release is
     * swallowed too.
     */
    private boolean controlPress;

    public FluidLaserBaseScreen(
            FluidLaserBaseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    private Component text(String suffix) {
        return Component.translatable("gui.ae2mm.latex." + suffix);
    }

    @Override
    protected void init() {
        // The size must be set before super.init, because super.init centres leftPos and topPos
        // from imageWidth and imageHeight, and icon positions are offsets from those.
        imageWidth = configurationOpen ? CONFIG_WIDTH : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_HEIGHT : MAIN_HEIGHT;
        super.init();
        // init runs again on every page change, so stale buttons from the previous page are
        // dropped here.
        icons.clear();
        controls.clear();
        configuration = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // Return button at the top right of the configuration page; it is never drawn as
            // selected.
            icon(132, 6, () -> Component.translatable("gui.ae2mm.return"),
                    b -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
            // Six side toggles in a cross layout; renderLabels draws each side's name below its
            // toggle.
            addSide(InfusionOutputSide.TOP, 70, 30);
            addSide(InfusionOutputSide.LEFT, 34, 62);
            addSide(InfusionOutputSide.FRONT, 70, 62);
            addSide(InfusionOutputSide.RIGHT, 106, 62);
            addSide(InfusionOutputSide.BOTTOM, 70, 94);
            addSide(InfusionOutputSide.BACK, 106, 94);
        } else {
            // An x of -20 places the toolbar 4 px into the 24 px panel that renderBg draws left of
            // the main image.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
                if (minecraft.player != null) {
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
                }
            }, () -> false, () -> Icon.HELP, null);
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(),
                    b -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            configuration = icon(-20, 44,
                    () -> Component.translatable("gui.ae2mm.output_configuration"),
                    b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        }
        // Runs once right after building, so the toggle and the page match auto export before the
        // first frame.
        updateConfiguration();
    }

    /**
     * The side's own button id is sent on click, and the toggle shows as selected while the menu
     * reports that side as enabled.
     */
    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side."
                + side.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Offsets are relative to leftPos and topPos, so this must only run after super.init has set
     * them; the button joins both tracking lists and the screen's widgets.
     */
    private AltarIconButton icon(
            int x, int y, Supplier<Component> label, Button.OnPress action,
            BooleanSupplier selected, Supplier<Icon> ae,
            GuiIconSprites sprite) {
        AltarIconButton button = new AltarIconButton(
                leftPos + x, topPos + y, label, action, selected, ae, sprite);
        icons.add(button);
        controls.add(button);
        return addRenderableWidget(button);
    }

    /**
     * Does nothing while there is no game mode; otherwise the menu's container id lets the server
     * route the id to this menu.
     */
    private void send(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Opening is refused while auto export is off. Focus is cleared before the widgets are removed
     * so it cannot point at a removed button, and init then rebuilds the page at its new size.
     */
    private void changePage(boolean open) {
        if (open && !menu.autoExport()) {
            return;
        }
        configurationOpen = open;
        // 101 opens, 100 closes the output configuration on the server side
        send(open ? 101 : 100);
        setFocused(null);
        clearWidgets();
        init();
    }

    /**
     * Called every frame: if auto export turns off while the configuration page is open, the page
     * closes once (the flag flips, so 100 is not resent), and the toggle is hidden and disabled.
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
            return;
        }
        g.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        // Three tanks, 14x44 each, at x 117, 135 and 153.
        for (int tank = 0; tank < 3; tank++) {
            drawFluid(g, tank, 117 + 18 * tank, 82, 14, 44);
        }
        // The menu's progress ratio is scaled to a strip up to 40 px wide, for example 0.5 gives
        // 20 px; nothing is drawn below 1 px.
        int progress = (int) (40D * menu.progress());
        if (progress > 0) {
            g.blit(TEXTURE, leftPos + 68, topPos + 94, 184, 8, progress, 30, 256, 256);
        }
        // 64 px tall with auto export on, for the three toolbar buttons at y 4, 24 and 44,
        // otherwise 44 px; hasClickedOutside uses the same heights.
        panel(g, leftPos - 24, topPos, 24, menu.autoExport() ? 64 : 44);
        panel(g, leftPos + MAIN_WIDTH, topPos, 24,
                MultiplicationScreen.panelHeight(menu, 116));
        // Upgrade slots are menu slots 61 to 66, stacked 18 px apart 4 px into the right sidebar;
        // empty ones get the upgrade placeholder icon.
        for (int i = 0; i < 6; i++) {
            int x = leftPos + 180;
            int y = topPos + 5 + i * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(61 + i).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
            }
        }
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, LIGHT);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL);
    }

    private FluidStack fluid(int tank) {
        return menu.fluid(tank);
    }

    /**
     * Fill height is the amount's share of 64000 mB, worked out in long to avoid int overflow and
     * at least 1 px; 32000 mB in a 44 px tank gives 22 px.
     */
    private void drawFluid(
            GuiGraphics g, int tank, int x, int y, int w, int h) {
        FluidStack stack = fluid(tank);
        if (stack.isEmpty()) {
            return;
        }
        IClientFluidTypeExtensions extension = IClientFluidTypeExtensions.of(stack.getFluid());
        ResourceLocation texture = extension.getStillTexture(stack);
        if (texture == null) {
            return;
        }
        TextureAtlasSprite sprite = minecraft
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(texture);
        int tint = extension.getTintColor(stack);
        int filled = Math.max(1, (int) ((long) h * stack.getAmount()
                / 64000L));
        // The tint is split into its RGB channels, and the alpha comes from the top byte through
        // an unsigned shift.
        float r = ((tint >> 16) & 0xFF) / 255F;
        float green = ((tint >> 8) & 0xFF) / 255F;
        float b = (tint & 0xFF) / 255F;
        RenderSystem.enableBlend();
        // The scissor keeps only the filled bottom part. Rows of the 16 px sprite are tiled upward
        // from the bottom until the tank top is covered: for y 82 and h 44, rows start at 110, 94
        // and 78.
        g.enableScissor(leftPos + x, topPos + y + h - filled,
                leftPos + x + w, topPos + y + h);
        for (int row = y + h - 16; row > y - 16; row -= 16) {
            g.blit(leftPos + x, topPos + row, 0, 16, 16, sprite,
                    r, green, b, ((tint >>> 24) & 0xFF) / 255F);
        }
        g.disableScissor();
        // The tank overlay from the sheet is drawn after the fluid so it sits on top.
        g.blit(TEXTURE, leftPos + x, topPos + y, 184, 48, w, h, 256, 256);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Only the configuration page has labels; the main page draws no title or inventory label.
        // Coordinates here are relative to the screen's top-left corner.
        if (!configurationOpen) {
            return;
        }
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9,
                BORDER, false);
        drawSideLabel(g, InfusionOutputSide.TOP, 78, 50);
        drawSideLabel(g, InfusionOutputSide.LEFT, 42, 82);
        drawSideLabel(g, InfusionOutputSide.FRONT, 78, 82);
        drawSideLabel(g, InfusionOutputSide.RIGHT, 114, 82);
        drawSideLabel(g, InfusionOutputSide.BOTTOM, 78, 114);
        drawSideLabel(g, InfusionOutputSide.BACK, 114, 114);
    }

    private void drawSideLabel(
            GuiGraphics g, InfusionOutputSide side, int centerX, int y) {
        Component label = sideText(side);
        // Each label is centred on centerX by subtracting half its rendered width.
        g.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    /**
     * The hover zone is 18x48, 2 px wider on the left than the drawn tank; tank 1 covers local x
     * 133 to 150 and y 80 to 127.
     */
    private boolean tankHover(int tank, double x, double y) {
        double localX = x - leftPos;
        double localY = y - topPos;
        int tankX = 115 + 18 * tank;
        return localX >= tankX && localX < tankX + 18 && localY >= 80 && localY < 128;
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Icon buttons are tried before slots. A left click on a tank while holding an item then
        // sends 120 plus the tank index.
        for (Button control : controls) {
            if (control.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        if (!configurationOpen && button == 0) {
            for (int tank = 0; tank < 3; tank++) {
                if (tankHover(tank, x, y) && !menu.getCarried().isEmpty()) {
                    // button ids 120..122 fill the matching tank from the carried item
                    send(120 + tank);
                    controlPress = true;
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The release is consumed if the press was, or if any icon reports that it was released.
        // setDragging(false) stops the container from treating the release as the end of a drag.
        boolean consumed = controlPress;
        controlPress = false;
        for (AltarIconButton icon : icons) {
            consumed |= icon.releasePress();
        }
        if (consumed) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(
            double x, double y, int left, int top, int button) {
        // Clicks inside either side panel, or anywhere on the configuration page, count as inside
        // the screen, so they do not throw the carried item.
        if (configurationOpen) {
            return false;
        }
        if (x >= left + MAIN_WIDTH && x < left + MAIN_WIDTH + 24
                && y >= top
                && y < top + MultiplicationScreen.panelHeight(menu, 116)) {
            return false;
        }
        if (x >= left - 24 && x < left && y >= top
                && y < top + (menu.autoExport() ? 64 : 44)) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }

    @Override
    public void onClose() {
        // Closing from the configuration page (for example with Escape) first returns to the main
        // page instead of closing the screen.
        if (configurationOpen) {
            changePage(false);
        } else {
            super.onClose();
        }
    }

    @Override
    public void removed() {
        // Clears the menu's configuration flag however the screen goes away.
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        // Updated before drawing so a page forced closed by auto export never renders for a frame.
        // The tank tooltip comes after renderTooltip, and an empty tank shows a per-tank name
        // instead of a fluid.
        updateConfiguration();
        super.render(g, mx, my, tick);
        renderTooltip(g, mx, my);
        if (configurationOpen) {
            return;
        }
        for (int tank = 0; tank < 3; tank++) {
            if (tankHover(tank, mx, my)) {
                FluidStack stack = fluid(tank);
                Component name = stack.isEmpty()
                        ? Component.translatable("gui.ae2mm.fluid_laser.fluid_" + tank)
                        : stack.getHoverName();
                g.renderComponentTooltip(font, List.of(name,
                        Component.literal(menu.amount(tank) + " / 64000 mB")), mx, my);
                return;
            }
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        // Order matters: the shared tooltip helper has first say; then empty equipment slots 0 to
        // 24 list their accepted items without duplicates; then the upgrade slots list their
        // allowed upgrades; everything else uses the default tooltip.
        if (MultiplicationScreen.tooltip(g, font, hoveredSlot, menu.getCarried(), mx, my,
                this::getTooltipFromContainerItem)) {
            return;
        }
        if (!configurationOpen && hoveredSlot != null && !hoveredSlot.hasItem()
                && hoveredSlot.index >= 0 && hoveredSlot.index < 25
                && menu.getCarried().isEmpty()) {
            List<Component> names = FluidLaserSlots.equipment(hoveredSlot.index).stream()
                    .map(ItemStack::getHoverName).distinct().toList();
            if (!names.isEmpty()) {
                g.renderComponentTooltip(font, names, mx, my);
                return;
            }
        }
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 61
                && hoveredSlot.index < 67 && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            // A filled upgrade slot shows its item tooltip first, then a blank line before the
            // upgrade list.
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            // The last upgrade slot only takes the healing upgrade, and only when that integration
            // is loaded; the other five list speed cards and any upgrades from loaded
            // integrations.
            if (hoveredSlot.index == 66) {
                if (IndustrialForegoingAddons.isLoaded()) {
                    addUpgradeLine(lines,
                            Component.translatable("gui.ae2mm.fluid_laser.healing"), 1);
                }
            } else {
                addUpgradeLine(lines, Component.translatable("item.ae2.speed_card"), 4);
                if (ModList.get().isLoaded("ae2cs")) {
                    addUpgradeLine(lines,
                            Component.translatable("gui.ae2mm.overload_card"), 4);
                }
                if (IndustrialForegoingAddons.machineAddonsLoaded()) {
                    addUpgradeLine(lines, text("upgrade_speed"), 1);
                    addUpgradeLine(lines, text("upgrade_efficiency"), 1);
                    addUpgradeLine(lines, text("upgrade_processing"), 1);
                }
            }
            g.renderComponentTooltip(font, lines, mx, my);
            return;
        }
        super.renderTooltip(g, mx, my);
    }

    /**
     * Appends one grey line built from the upgrade's name and the maximum count allowed.
     */
    private void addUpgradeLine(List<Component> lines, Component name, int limit) {
        lines.add(Component.translatable("gui.ae2mm.upgrade_limit", name, limit)
                .withStyle(ChatFormatting.GRAY));
    }
}
