/*
 * Draws and drives the client view of the dissolution chamber menu on two pages: a main page with
 * two fluid tanks, a progress arrow, a left icon column and a right column of five upgrade slots,
 * and an output configuration page with one toggle per InfusionOutputSide. The configurationOpen
 * flag picks the page. changePage flips it, tells the server through a numbered inventory button
 * click, and rebuilds all widgets by running init again, which resizes the image and recreates the
 * icons. Each frame, render first calls updateConfiguration so the page and its opening icon
 * follow the menu's autoExport state. Clicks go to the icons and tanks before the container logic,
 * and the matching release is swallowed.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.DissolutionChamberMenu;
import com.zendetor.InfusionOutputSide;
import com.zendetor.integration.IndustrialForegoingAddons;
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
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/** Screen for the Applied Energistics-integrated Dissolution Chamber. */
public final class DissolutionChamberScreen extends AbstractContainerScreen<DissolutionChamberMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/gui/ae_dissolution_chamber_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "ae_dissolution_chamber.md");
    private static final int PANEL = -3420972;
    private static final int BORDER = -12501164;
    private static final int LIGHT = -855310;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_WIDTH = 156;
    private static final int CONFIG_HEIGHT = 136;
    /**
     * Every AltarIconButton made by icon() lands in both lists; init empties them on every
     * rebuild, so they only ever hold the current page's buttons.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private final List<Button> controls = new ArrayList<>();
    /**
     * The main page's button for opening the configuration page; it is null while the
     * configuration page is shown, which is why updateConfiguration checks for null.
     */
    private AltarIconButton configuration;
    private boolean configurationOpen;
    /**
     * Set when a press was consumed by a control or tank, so the following mouseReleased is also
     * consumed instead of reaching the container's drag handling.
     */
    private boolean controlPress;

    public DissolutionChamberScreen(DissolutionChamberMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    /**
     * True only on the main page while nothing is carried on the cursor.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    private Component text(String id) {
        return Component.translatable("gui.ae2mm.latex." + id);
    }

    @Override
    protected void init() {
        // The size must be set before super.init, because the base class centres leftPos and
        // topPos from imageWidth and imageHeight, and every icon is placed relative to those.
        imageWidth = configurationOpen ? CONFIG_WIDTH : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_HEIGHT : MAIN_HEIGHT;
        super.init();
        // init runs again on every page change (and on resize), so old buttons and the page
        // reference are dropped before rebuilding.
        icons.clear();
        controls.clear();
        configuration = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // The configuration icons sit in a cross-shaped grid 36 pixels apart; renderLabels
            // draws each side's name 8 pixels right of and 20 pixels below its icon, e.g. TOP at
            // 70,30 gets its label centred at 78,50.
            icon(132, 6, () -> Component.translatable("gui.ae2mm.return"), b -> changePage(false), () -> false, null,
                    GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 70, 30);
            addSide(InfusionOutputSide.LEFT, 34, 62);
            addSide(InfusionOutputSide.FRONT, 70, 62);
            addSide(InfusionOutputSide.RIGHT, 106, 62);
            addSide(InfusionOutputSide.BOTTOM, 70, 94);
            addSide(InfusionOutputSide.BACK, 106, 94);
        } else {
            // Negative x puts these icons in the 24-pixel-wide column left of the main image that
            // renderBg draws as a panel.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
                if (minecraft.player != null)
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
            }, () -> false, () -> Icon.HELP, null);
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), b -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        }
        // Run last so the freshly created configuration button is hidden right away when
        // autoExport is off.
        updateConfiguration();
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        // The toggle's highlighted state is read live from the menu, so it reflects the server's
        // value after each click.
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()), () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private AltarIconButton icon(int x, int y, Supplier<Component> text, Button.OnPress action,
            BooleanSupplier active, Supplier<Icon> icon, GuiIconSprites sprite) {
        // leftPos and topPos are only valid after super.init, so this is only called from init.
        AltarIconButton button = new AltarIconButton(leftPos + x, topPos + y, text, action, active, icon, sprite);
        icons.add(button);
        controls.add(button);
        return addRenderableWidget(button);
    }

    private void send(int id) {
        // Sends the id to the server as a container button click; does nothing before the game
        // mode exists.
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void changePage(boolean open) {
        // The configuration page can only be opened while autoExport is on; closing is always
        // allowed.
        if (open && !menu.autoExport())
            return;
        configurationOpen = open;
        // 101 opens and 100 closes the output configuration page on the server side
        send(open ? 101 : 100);
        // Focus is cleared before clearWidgets so no removed button stays focused; init then
        // rebuilds the page at the new size.
        setFocused(null);
        clearWidgets();
        init();
    }

    private void updateConfiguration() {
        // If autoExport turns off while the configuration page is open, it falls back to the main
        // page. changePage calls init, which calls this again, but configurationOpen is then
        // false, so it does not loop.
        if (configurationOpen && !menu.autoExport())
            changePage(false);
        if (configuration != null) {
            configuration.visible = menu.autoExport();
            configuration.active = menu.autoExport();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        if (configurationOpen) {
            panel(graphics, leftPos, topPos, imageWidth, imageHeight);
            return;
        }
        // The fluids are drawn after the background, and drawFluid blits its own overlay on top of
        // each fluid.
        graphics.blit(TEXTURE, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 256, 256);
        drawFluid(graphics, 0, 50, 39, 14, 14);
        drawFluid(graphics, 1, 150, 22, 14, 50);
        // The arrow grows to at most 24 pixels; for example, progress 0.5 gives 12 pixels, and 0
        // draws nothing.
        int progress = (int) (24.0 * menu.progress());
        if (progress > 0)
            graphics.blit(TEXTURE, leftPos + 94, topPos + 36, 184.0F, 8.0F, progress, 18, 256, 256);
        // The left panel's height matches the icon column: 64 pixels with the third icon showing,
        // 44 without, the same bounds hasClickedOutside uses.
        panel(graphics, leftPos - 24, topPos, 24, menu.autoExport() ? 64 : 44);
        panel(graphics, leftPos + MAIN_WIDTH, topPos, 24, MultiplicationScreen.panelHeight(menu, 98));
        for (int row = 0; row < 5; row++) {
            int x = leftPos + 180;
            int y = topPos + 5 + row * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(graphics);
            // Slots 47 to 51 form the right upgrade column, one per 18-pixel row; the empty-slot
            // icon is shown only when the slot holds nothing.
            if (!menu.getSlot(47 + row).hasItem())
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(graphics);
        }
    }

    /**
     * Three nested fills, each inset one pixel, give a border, an inner highlight line and the
     * panel body.
     */
    private void panel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    private FluidStack fluid(int tank) {
        return menu.fluid(tank);
    }

    @SuppressWarnings("deprecation")
    private void drawFluid(GuiGraphics graphics, int tank, int x, int y, int width, int height) {
        FluidStack fluid = fluid(tank);
        if (fluid.isEmpty())
            return;
        IClientFluidTypeExtensions extension = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation location = extension.getStillTexture(fluid);
        if (location == null)
            return;
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(location);
        int tint = extension.getTintColor(fluid);
        // Fill height scales the amount against 64000 mB, the capacity also shown in the tooltip.
        // For example, 32000 mB in the 50-pixel tank gives 25 pixels. Any non-empty amount shows
        // at least 1 pixel, since a tiny amount such as 10 mB would otherwise round to 0. The long
        // cast keeps the product from overflowing an int.
        int fill = Math.max(1, (int) ((long) height * fluid.getAmount() / 64_000L));
        // The tint is split into channel fractions; the top byte becomes the alpha passed to blit.
        float red = ((tint >> 16) & 0xFF) / 255.0F;
        float green = ((tint >> 8) & 0xFF) / 255.0F;
        float blue = (tint & 0xFF) / 255.0F;
        RenderSystem.enableBlend();
        // clip the tiled sprite to the filled part of the tank
        graphics.enableScissor(leftPos + x, topPos + y + height - fill, leftPos + x + width, topPos + y + height);
        // 16-pixel tiles are stacked upward from the tank bottom until one reaches above the top.
        // For the 50-pixel tank at y 22, tiles start at 56, 40, 24 and 8, and the scissor trims
        // the overhang above.
        for (int row = y + height - 16; row > y - 16; row -= 16) {
            graphics.blit(leftPos + x, topPos + row, 0, 16, 16,
                    sprite, red, green, blue, ((tint >>> 24) & 0xFF) / 255.0F);
        }
        graphics.disableScissor();
        // The frame overlay is taken from a different texture column per tank (u 184 or 208) and
        // drawn over the fluid.
        graphics.blit(TEXTURE, leftPos + x, topPos + y, tank == 0 ? 184.0F : 208.0F, 36.0F, width, height, 256, 256);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The main page's labels are baked into the texture, so text is only drawn for the
        // configuration page.
        if (!configurationOpen)
            return;
        graphics.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        drawSideLabel(graphics, InfusionOutputSide.TOP, 78, 50);
        drawSideLabel(graphics, InfusionOutputSide.LEFT, 42, 82);
        drawSideLabel(graphics, InfusionOutputSide.FRONT, 78, 82);
        drawSideLabel(graphics, InfusionOutputSide.RIGHT, 114, 82);
        drawSideLabel(graphics, InfusionOutputSide.BOTTOM, 78, 114);
        drawSideLabel(graphics, InfusionOutputSide.BACK, 114, 114);
    }

    private void drawSideLabel(GuiGraphics graphics, InfusionOutputSide side, int centreX, int y) {
        Component label = sideText(side);
        graphics.drawString(font, label, centreX - font.width(label) / 2, y, BORDER, false);
    }

    private boolean tankHover(int tank, double mouseX, double mouseY) {
        // Hover areas extend one pixel beyond the drawn fluid on each side, e.g. 48,37 18x18
        // around the 14x14 input tank at 50,39.
        return tank == 0 ? isHovering(48, 37, 18, 18, mouseX, mouseY) : isHovering(148, 20, 18, 54, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Controls are tried before the container so an icon over a slot area never starts a slot
        // click.
        for (Button control : controls) {
            if (control.mouseClicked(mouseX, mouseY, button)) {
                controlPress = true;
                return true;
            }
        }
        if (!configurationOpen && button == 0) {
            for (int tank = 0; tank < 2; tank++) {
                // A left click on a tank while carrying something sends 120 for the input tank or
                // 121 for the output tank. With an empty cursor the click falls through to the
                // container.
                if (tankHover(tank, mouseX, mouseY) && !menu.getCarried().isEmpty()) {
                    send(120 + tank);
                    controlPress = true;
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean consumed = controlPress;
        controlPress = false;
        // Every icon's releasePress is called, not just until the first true, and any true result
        // consumes the release.
        for (AltarIconButton icon : icons)
            consumed |= icon.releasePress();
        if (consumed) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        if (configurationOpen)
            return false;
        // Clicks in the right upgrade panel (176 to 200 wide, height from
        // MultiplicationScreen.panelHeight) and in the left icon panel count as inside the GUI,
        // matching the areas renderBg draws.
        if (mouseX >= guiLeft + MAIN_WIDTH && mouseX < guiLeft + 200
                && mouseY >= guiTop && mouseY < guiTop + MultiplicationScreen.panelHeight(menu, 98))
            return false;
        if (mouseX >= guiLeft - 24 && mouseX < guiLeft && mouseY >= guiTop
                && mouseY < guiTop + (menu.autoExport() ? 64 : 44))
            return false;
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
    }

    @Override
    public void onClose() {
        // Closing from the configuration page returns to the main page instead of closing the
        // screen.
        if (configurationOpen) changePage(false); else super.onClose();
    }

    @Override
    public void removed() {
        // Resets the menu's page flag so it does not stay set after the screen goes away.
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs every frame so the page follows autoExport changes coming from the server.
        updateConfiguration();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        if (configurationOpen) return;
        for (int tank = 0; tank < 2; tank++) {
            if (tankHover(tank, mouseX, mouseY)) {
                FluidStack fluid = fluid(tank);
                // An empty tank still gets a tooltip, naming it as the input or output tank.
                Component name = fluid.isEmpty() ? Component.translatable("gui.ae2mm.dissolution."
                        + (tank == 0 ? "input_fluid" : "output_fluid")) : fluid.getHoverName();
                graphics.renderComponentTooltip(font, List.of(name,
                        Component.literal(menu.amount(tank) + " / 64000 mB")), mouseX, mouseY);
            }
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // When MultiplicationScreen.tooltip reports that it drew a tooltip, nothing else is drawn.
        if (MultiplicationScreen.tooltip(graphics, font, hoveredSlot, menu.getCarried(),
                mouseX, mouseY, this::getTooltipFromContainerItem)) return;
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 47 && hoveredSlot.index < 52
                && menu.getCarried().isEmpty()) {
            List<Component> tooltip = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                tooltip.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                tooltip.add(Component.empty());
            }
            tooltip.add(Component.translatable("gui.ae2mm.available_upgrades"));
            addUpgradeLine(tooltip, Component.translatable("item.ae2.speed_card"), 4);
            // Extra upgrade lines are listed only when the mods providing them are loaded.
            if (ModList.get().isLoaded("ae2cs"))
                addUpgradeLine(tooltip, Component.translatable("gui.ae2mm.overload_card"), 4);
            if (IndustrialForegoingAddons.machineAddonsLoaded()) {
                addUpgradeLine(tooltip, text("upgrade_speed"), 1);
                addUpgradeLine(tooltip, text("upgrade_efficiency"), 1);
                addUpgradeLine(tooltip, text("upgrade_processing"), 1);
            }
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
            return;
        }
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    private void addUpgradeLine(List<Component> lines, Component name, int limit) {
        lines.add(Component.translatable("gui.ae2mm.upgrade_limit", name, limit).withStyle(ChatFormatting.GRAY));
    }
}
