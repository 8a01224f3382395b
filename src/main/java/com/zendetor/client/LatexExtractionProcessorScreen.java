/*
 * Client screen for the latex extraction machine with two pages. The main page draws the machine
 * texture, two fluid tanks, the progress and energy bars, a left toolbar, a right upgrade column
 * and three mode buttons. The configuration page shows one toggle per output side. Switching pages
 * flips configurationOpen, sends a page id to the server, removes all widgets and re-runs init,
 * which resizes the image and rebuilds both button lists. Every server action goes through send as
 * an inventory-button id, and mouse handling checks the rebuilt controls before the default slot
 * logic.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.InfusionOutputSide;
import com.zendetor.LatexExtractionProcessorBlockEntity;
import com.zendetor.LatexExtractionProcessorMenu;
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
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

public final class LatexExtractionProcessorScreen extends AbstractContainerScreen<LatexExtractionProcessorMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/ae_latex_extraction_processor_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath("ae2mm", "ae_latex_extraction_processor.md");
    /**
     * Border, inner highlight and fill colours for the panel frames; BORDER also serves as the
     * label text colour.
     */
    private static final int PANEL = 0xFFCBCCD4, BORDER = 0xFF413F54, LIGHT = 0xFFF2F2F2;
    /**
     * Sizes of the two pages; init picks one pair depending on configurationOpen.
     */
    private static final int MAIN_WIDTH = 176, MAIN_HEIGHT = 224, CONFIG_WIDTH = 156, CONFIG_HEIGHT = 136;
    /**
     * icons are polled for releasePress on every mouse release, while controls holds icons plus
     * mode buttons and is tested first on every click.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    private final List<net.minecraft.client.gui.components.Button> controls = new ArrayList<>();
    private AltarIconButton configuration;
    private boolean configurationOpen;
    /**
     * Set when a control or tank click consumed a press, so the matching release is also consumed
     * instead of reaching the default drag handling.
     */
    private boolean controlPress;

    public LatexExtractionProcessorScreen(LatexExtractionProcessorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    public boolean isRecipeAreaAvailable() {
        // The recipe area counts as available only on the main page and only while the cursor
        // carries no item.
        return !configurationOpen && menu.getCarried().isEmpty();
    }

    private Component text(String suffix) {
        return Component.translatable("gui.ae2mm.latex." + suffix);
    }

    @Override
    protected void init() {
        // The size must be set before super.init, because the base class centres leftPos and
        // topPos from imageWidth and imageHeight; on a 400-wide screen the main page gets leftPos
        // 112.
        imageWidth = configurationOpen ? CONFIG_WIDTH : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_HEIGHT : MAIN_HEIGHT;
        super.init();
        // init runs again on every page change and resize, so the lists are emptied to drop
        // buttons from the previous layout.
        icons.clear();
        controls.clear();
        // Stays null on the configuration page, which makes updateConfiguration skip the
        // visibility toggle there.
        configuration = null;
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            icon(132, 6, () -> Component.translatable("gui.ae2mm.return"), b -> changePage(false),
                    () -> false, null, GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 70, 30);
            addSide(InfusionOutputSide.LEFT, 34, 62);
            addSide(InfusionOutputSide.FRONT, 70, 62);
            addSide(InfusionOutputSide.RIGHT, 106, 62);
            addSide(InfusionOutputSide.BOTTOM, 70, 94);
            addSide(InfusionOutputSide.BACK, 106, 94);
        } else {
            // Negative x offsets put these icons in the toolbar panel that renderBg draws 24 px
            // left of the main image.
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
                if (minecraft.player != null) GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
            }, () -> false, () -> Icon.HELP, null);
            icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), b -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            // Its visibility follows autoExport in updateConfiguration, and the toolbar grows from
            // 44 to 64 px when auto export is on so it has room for this third icon.
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
            // Modes 1 to 3 get buttons at x offsets 39, 83 and 127, and they send ids 10, 11 and
            // 12.
            for (int i = 0; i < 3; i++) {
                int mode = i + 1;
                ModeButton button = new ModeButton(leftPos + 39 + i * 44, topPos + 112, mode);
                controls.add(button);
                addRenderableWidget(button);
            }
        }
        // May call changePage(false), which re-enters init with configurationOpen already false,
        // so the rebuild ends on the main page.
        updateConfiguration();
    }

    /**
     * Each side toggle sends that side's own button id and shows as selected while the menu
     * reports the side enabled.
     */
    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Positions are relative to the image origin, and every icon is registered in both icons and
     * controls.
     */
    private AltarIconButton icon(int x, int y, Supplier<Component> label, net.minecraft.client.gui.components.Button.OnPress action,
                                 BooleanSupplier selected, Supplier<Icon> ae, GuiIconSprites sprite) {
        AltarIconButton button = new AltarIconButton(leftPos + x, topPos + y, label, action, selected, ae, sprite);
        icons.add(button);
        controls.add(button);
        return addRenderableWidget(button);
    }

    private final class ModeButton extends AE2Button {
        private final int mode;
        ModeButton(int x, int y, int mode) {
            super(x, y, 40, 18, LatexExtractionProcessorScreen.this.text("mode_" + mode),
                    button -> LatexExtractionProcessorScreen.this.send(9 + mode));
            this.mode = mode;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float tick) {
            // The active current mode is drawn with the highlighted sprite and blue text instead
            // of the default button look.
            if (menu.mode() == mode && active) {
                RenderSystem.enableBlend();
                RenderSystem.enableDepthTest();
                g.blitSprite(SPRITES.get(true, true), getX(), getY(), getWidth(), getHeight());
                renderButtonText(g, font, 2, 0xFF517497, 0);
                return;
            }
            super.renderWidget(g, mx, my, tick);
        }
    }

    private void send(int id) {
        // Does nothing while there is no client or game mode to carry the button click.
        if (minecraft == null || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void changePage(boolean open) {
        // The configuration page can only be opened while auto export is on.
        if (open && !menu.autoExport()) return;
        configurationOpen = open;
        // 101 tells the server the page opened and 100 that it closed.
        send(open ? 101 : 100);
        // Focus is cleared and widgets removed before init so no old button stays focused or
        // clickable.
        setFocused(null);
        clearWidgets();
        init();
    }

    private void updateConfiguration() {
        // Called every frame from render, so switching auto export off while the configuration
        // page is open returns to the main page.
        if (configurationOpen && !menu.autoExport()) changePage(false);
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
        drawFluid(g, 0, 17);
        drawFluid(g, 1, 45);
        // The arrow is up to 48 px wide; a progress of 0.5 draws 24 px.
        int progress = (int) (48.0 * menu.progress(false));
        if (progress > 0) g.blit(TEXTURE, leftPos + 76, topPos + 47, 184, 8, progress, 36, 256, 256);
        int filled = (int) (16.0 * menu.progress(true));
        // The energy bar grows upward from a fixed bottom: at 0.25, filled is 4, drawn from topPos
        // + 69 using texture rows 64 to 68.
        if (filled > 0) g.blit(TEXTURE, leftPos + 162, topPos + 73 - filled, 184, 68 - filled, 4, filled, 256, 256);
        // Same heights as in hasClickedOutside, so clicks on the toolbar are not treated as
        // outside the GUI.
        int toolbar = menu.autoExport() ? 64 : 44;
        panel(g, leftPos - 24, topPos, 24, toolbar);
        panel(g, leftPos + MAIN_WIDTH, topPos, 24, MultiplicationScreen.panelHeight(menu, 98));
        // Five upgrade slots, menu slots 38 to 42, each get a slot frame and, while empty, a
        // placeholder upgrade icon.
        for (int i = 0; i < 5; i++) {
            int x = leftPos + 180;
            int y = topPos + 5 + i * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(38 + i).hasItem()) Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
        }
    }

    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Three nested fills give a 1 px border, a 1 px light inner edge and the panel fill.
        g.fill(x, y, x + w, y + h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, LIGHT);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL);
    }

    private FluidStack fluid(int tank) {
        // Tank 0 holds latex and tank 1 water; the result is empty when the amount is zero or the
        // latex fluid resolves to EMPTY.
        Fluid fluid = tank == 0 ? LatexExtractionProcessorBlockEntity.latexFluid() : Fluids.WATER;
        return menu.amount(tank) > 0 && fluid != Fluids.EMPTY
                ? new FluidStack(fluid, menu.amount(tank)) : FluidStack.EMPTY;
    }

    private void drawFluid(GuiGraphics g, int tank, int x) {
        FluidStack stack = fluid(tank);
        if (stack.isEmpty()) return;
        IClientFluidTypeExtensions extension = IClientFluidTypeExtensions.of(stack.getFluid());
        ResourceLocation texture = extension.getStillTexture(stack);
        if (texture == null) return;
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(texture);
        int tint = extension.getTintColor(stack);
        // Scales 16000 mB to 56 px with at least 1 px; 4000 mB gives 14 px. The long math keeps
        // the product from overflowing.
        int height = Math.max(1, (int) (56L * stack.getAmount() / 16_000L));
        // The ARGB tint is split into channels; alpha comes from the top byte at blit time.
        float red = ((tint >> 16) & 0xFF) / 255F, green = ((tint >> 8) & 0xFF) / 255F, blue = (tint & 0xFF) / 255F;
        // The scissor cuts the tiles to the fill height, measured up from y 93.
        g.enableScissor(leftPos + x, topPos + (93 - height), leftPos + x + 14, topPos + 93);
        // 16 px tiles at y 77, 61, 45 and 29 cover y 29 to 93, more than the 56 px maximum, and
        // the scissor trims them.
        for (int y = 77; y > 21; y -= 16) g.blit(leftPos + x, topPos + y, 0, 16, 16, sprite, red, green, blue, ((tint >>> 24) & 0xFF) / 255F);
        g.disableScissor();
        // Eleven gauge ticks every 5 px from y 40, alternating 2 and 4 px wide, drawn on the right
        // edge of the 14 px tank over the fluid.
        for (int i = 0; i < 11; i++) {
            int width = i % 2 == 0 ? 2 : 4;
            g.fill(leftPos + x + 14 - width, topPos + 40 + i * 5, leftPos + x + 14, topPos + 41 + i * 5, LIGHT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Text labels exist only on the configuration page; the main page relies on its texture.
        if (!configurationOpen) return;
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        drawSideLabel(g, InfusionOutputSide.TOP, 78, 50);
        drawSideLabel(g, InfusionOutputSide.LEFT, 42, 82);
        drawSideLabel(g, InfusionOutputSide.FRONT, 78, 82);
        drawSideLabel(g, InfusionOutputSide.RIGHT, 114, 82);
        drawSideLabel(g, InfusionOutputSide.BOTTOM, 78, 114);
        drawSideLabel(g, InfusionOutputSide.BACK, 114, 114);
    }

    private void drawSideLabel(GuiGraphics g, InfusionOutputSide side, int centerX, int y) {
        Component label = sideText(side);
        // Centres the label by subtracting half its pixel width.
        g.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Buttons get the click before tank and slot handling.
        for (net.minecraft.client.gui.components.Button control : controls) {
            if (control.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        // A left click over a tank while holding an item sends 120 or 121; the hover areas span x
        // 14 to 34 for tank 0 and 42 to 62 for tank 1.
        if (!configurationOpen && button == 0) for (int tank = 0; tank < 2; tank++)
            if (isHovering(14 + tank * 28, 34, 20, 62, x, y) && !menu.getCarried().isEmpty()) {
                send(120 + tank);
                controlPress = true;
                return true;
            }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = controlPress;
        controlPress = false;
        // The non-short-circuit |= makes sure every icon's releasePress is called.
        for (AltarIconButton icon : icons) consumed |= icon.releasePress();
        if (consumed) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        // On the configuration page no click counts as outside the GUI.
        if (configurationOpen) return false;
        // Clicks on the right upgrade panel, x 176 to 200, and on the left toolbar are not treated
        // as outside the main image.
        if (x >= left + MAIN_WIDTH && x < left + 200 && y >= top && y < top + MultiplicationScreen.panelHeight(menu, 98))
            return false;
        if (x >= left - 24 && x < left && y >= top && y < top + (menu.autoExport() ? 64 : 44))
            return false;
        return super.hasClickedOutside(x, y, left, top, button);
    }

    @Override
    public void onClose() {
        // Closing from the configuration page returns to the main page instead of closing the
        // screen.
        if (configurationOpen) changePage(false);
        else super.onClose();
    }

    @Override
    public void removed() {
        // Clears the menu's page flag when the screen goes away, whichever page was open.
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        updateConfiguration();
        super.render(g, mx, my, tick);
        renderTooltip(g, mx, my);
        if (configurationOpen) return;
        // Energy tooltip over the 6 by 18 px bar area.
        if (isHovering(161, 56, 6, 18, mx, my))
            g.renderTooltip(font, Component.literal(menu.energyPercent() + "%"), mx, my);
        for (int tank = 0; tank < 2; tank++) if (isHovering(14 + tank * 28, 34, 20, 62, mx, my)) {
            FluidStack stack = fluid(tank);
            // An empty tank still shows a translated name for its expected fluid.
            Component name = stack.isEmpty() ? text(tank == 0 ? "latex" : "water") : stack.getHoverName();
            g.renderComponentTooltip(font, List.of(name, Component.literal(menu.amount(tank) + " / 16000 mB")), mx, my);
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        // A true result from the shared helper means it already drew the tooltip.
        if (MultiplicationScreen.tooltip(g, font, hoveredSlot, menu.getCarried(), mx, my, this::getTooltipFromContainerItem)) return;
        // Empty-cursor hover over an upgrade slot shows the item's tooltip, if any, followed by
        // the list of accepted upgrades and their limits.
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 38 && hoveredSlot.index < 43 && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            addUpgradeLine(lines, Component.translatable("item.ae2.speed_card"), 4);
            // The overload card line only appears when the mod with id ae2cs is loaded.
            if (ModList.get().isLoaded("ae2cs"))
                addUpgradeLine(lines, Component.translatable("gui.ae2mm.overload_card"), 4);
            if (IndustrialForegoingAddons.machineAddonsLoaded()) {
                addUpgradeLine(lines, text("upgrade_speed"), 1);
                addUpgradeLine(lines, text("upgrade_efficiency"), 1);
                addUpgradeLine(lines, text("upgrade_processing"), 1);
            }
            g.renderComponentTooltip(font, lines, mx, my);
            return;
        }
        super.renderTooltip(g, mx, my);
    }

    private void addUpgradeLine(List<Component> lines, Component name, int limit) {
        lines.add(Component.translatable("gui.ae2mm.upgrade_limit", name, limit)
                .withStyle(ChatFormatting.GRAY));
    }
}
