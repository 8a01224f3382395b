/*
 * Client screen for the gene bank menu, with two pages that share one set of widgets and are
 * rebuilt on each switch. The main page draws the textured background, a progress mask, five trait
 * rows with lower and raise arrows, a points column, a left toolbar and a right column of four
 * upgrade slots. The configuration page shows six output-side toggles. Every control sends a
 * numeric button id to the server through handleInventoryButtonClick. The state that comes back
 * from the menu (auto export, targets, points) is read again on each frame, so visibility, arrow
 * state and the current page follow server changes.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.BeeGeneBankMenu;
import com.zendetor.InfusionOutputSide;
import com.zendetor.genebank.GeneBankTraits;
import com.mojang.blaze3d.vertex.PoseStack;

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
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.ModList;

public final class BeeGeneBankScreen extends AbstractContainerScreen<BeeGeneBankMenu> {

    /**
     * Screen-relative rectangle of the progress bar, passed together with the texture to
     * FactoryProgressMask; public so other code can reuse the same geometry.
     */
    public static final int PROGRESS_X = 76;
    public static final int PROGRESS_Y = 106;
    public static final int PROGRESS_WIDTH = 24;
    public static final int PROGRESS_HEIGHT = 20;
    private static final ResourceLocation TEXTURE = ResourceLocation
            .fromNamespaceAndPath("ae2mm", "textures/gui/ae_bee_gene_bank_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation
            .fromNamespaceAndPath("ae2mm", "ae_bee_gene_bank.md");
    /**
     * Colours for panel(): outer border line, light inner line, then the body fill.
     */
    private static final int PANEL = 0xFFCBCCD4, BORDER = 0xFF413F54, LIGHT = 0xFFF2F2F2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 216;
    /**
     * The configuration page is a square of 136 by 136 pixels, smaller than the main page.
     */
    private static final int CONFIG_SIZE = 136;
    private static final float TRAIT_TEXT_SCALE = 0.75F;
    private static final int TRAIT_TEXT_WIDTH = 40;

    /**
     * Holds every AltarIconButton made by icon(), so the mouse handlers can test them before slot
     * handling.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    /**
     * Created lazily on the first frame with positive progress and kept across rebuilds of the
     * page.
     */
    private FactoryProgressMask progressMask;
    /**
     * Non-null only while the main page is built; render() resyncs it with auto export.
     */
    private AltarIconButton configuration;
    private AltarIconButton effects;
    private final List<RankArrow> arrows = new ArrayList<>();
    /**
     * Selects the page; init, the render methods and the input handlers all branch on it.
     */
    private boolean configurationOpen;
    /**
     * Set when a click lands on an icon or arrow, so the matching release is consumed too.
     */
    private boolean controlPress;

    public BeeGeneBankScreen(
            BeeGeneBankMenu menu,
            Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    @Override
    protected void init() {
        // The size must be set before super.init(), because that call centres leftPos and topPos
        // from imageWidth and imageHeight.
        imageWidth = configurationOpen ? CONFIG_SIZE : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_SIZE : MAIN_HEIGHT;
        super.init();
        // init runs again after every page switch, so the lists and references from the previous
        // page must be dropped.
        icons.clear();
        effects = null;
        configuration = null;
        arrows.clear();
        // Keeps the menu's page flag in step with the screen.
        menu.setConfigurationOpen(configurationOpen);
        // The six side toggles form a cross, and each shows as selected while the menu reports
        // that side enabled.
        if (configurationOpen) {
            icon(112, 6, () -> Component.translatable("gui.ae2mm.return"), b -> changePage(false), () -> false, null,
                    GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 60, 30);
            addSide(InfusionOutputSide.LEFT, 28, 62);
            addSide(InfusionOutputSide.FRONT, 60, 62);
            addSide(InfusionOutputSide.RIGHT, 92, 62);
            addSide(InfusionOutputSide.BOTTOM, 60, 94);
            addSide(InfusionOutputSide.BACK, 92, 94);
            return;
        }
        // Toolbar icons sit at x -20, inside the 24-pixel strip that renderBg draws left of the
        // main image.
        icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
            if (minecraft.player != null)
                GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
        }, () -> false, () -> Icon.HELP, null);
        icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), b -> send(0), menu::autoExport,
                () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
        configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
        // The configuration icon is hidden and inactive unless auto export is on.
        configuration.visible = configuration.active = menu.autoExport();
        // Pinned to the toolbar bottom: with auto export the toolbar is 84 tall, so y is 64;
        // without it y is 44, which takes the slot freed by the hidden configuration icon.
        effects = icon(-20, toolbarHeight() - 20, () -> Component.translatable("gui.ae2mm.world_interaction.disable_effects"),
                b -> send(102), menu::effectsDisabled, null, GuiIconSprites.DISABLE);
        // Five rows, each with a lower arrow (sign 0) and a raise arrow (sign 1), so ten arrows in
        // all.
        for (int row = 0; row < 5; row++) {
            for (int sign = 0; sign < 2; sign++) {
                RankArrow arrow = new RankArrow(row, sign);
                arrows.add(arrow);
                addRenderableWidget(arrow);
            }
        }
    }

    private AltarIconButton icon(int x, int y, Supplier<Component> title, Button.OnPress press, BooleanSupplier selected,
            Supplier<Icon> aeIcon, GuiIconSprites sprite) {
        // Positions are fixed at creation from leftPos and topPos, which is why the page must be
        // rebuilt whenever those change.
        AltarIconButton icon = new AltarIconButton(leftPos + x, topPos + y, title, press, selected, aeIcon, sprite);
        icons.add(icon);
        return addRenderableWidget(icon);
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()), () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        // Locale.ROOT keeps the lowercasing independent of the user's locale, so TOP always gives
        // the key suffix "top".
        return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
    }

    private void send(int id) {
        // Does nothing while the client or its game mode is absent.
        if (minecraft != null && minecraft.gameMode != null)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Order matters: set the flag, tell the server (101 opens, 100 closes), drop focus so no
     * removed widget stays focused, clear the widgets, then rebuild at the new size.
     */
    private void changePage(boolean open) {
        // The configuration page is meaningful solely for automatic insertion; otherwise it would vanish together with
        // the toolbar icon that opens it.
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
    protected void renderBg(GuiGraphics g, float tick, int mouseX, int mouseY) {
        if (configurationOpen) {
            panel(g, leftPos, topPos, imageWidth, imageHeight);
            return;
        }
        // Copies the 176 by 216 main image from a 256 by 256 texture.
        g.blit(TEXTURE, leftPos, topPos, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, 256, 256);
        float progress = menu.progress();
        if (progress > 0F) {
            if (progressMask == null)
                progressMask = new FactoryProgressMask(TEXTURE, PROGRESS_X, PROGRESS_Y, PROGRESS_WIDTH, PROGRESS_HEIGHT);
            progressMask.draw(g, leftPos, topPos, progress);
        }
        // Left toolbar panel, whose height follows toolbarHeight(), and a right panel 24 by 80
        // holding the upgrade slots.
        panel(g, leftPos - 24, topPos, 24, toolbarHeight());
        panel(g, leftPos + MAIN_WIDTH, topPos, 24, 80);
        // Menu slots 39 to 42 are drawn at y offsets 5, 23, 41 and 59; the placeholder icon
        // appears only while a slot is empty.
        for (int i = 0; i < 4; i++) {
            int x = leftPos + 180;
            int y = topPos + 5 + 18 * i;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(39 + i).hasItem())
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
        }
    }

    private static void panel(GuiGraphics g, int x, int y, int width, int height) {
        // Three nested fills, each inset by one more pixel, give a one-pixel border, a one-pixel
        // highlight and the body.
        g.fill(x, y, x + width, y + height, BORDER);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, LIGHT);
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, PANEL);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        if (!configurationOpen) {
            drawTraits(g);
            return;
        }
        g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"), 8, 9, BORDER, false);
        // Each label is centred 8 pixels right of its button's x and placed 20 pixels below it;
        // TOP's button at 60,30 gives a label at 68,50.
        sideLabel(g, InfusionOutputSide.TOP, 68, 50);
        sideLabel(g, InfusionOutputSide.LEFT, 36, 82);
        sideLabel(g, InfusionOutputSide.FRONT, 68, 82);
        sideLabel(g, InfusionOutputSide.RIGHT, 100, 82);
        sideLabel(g, InfusionOutputSide.BOTTOM, 68, 114);
        sideLabel(g, InfusionOutputSide.BACK, 100, 114);
    }

    private void sideLabel(GuiGraphics g, InfusionOutputSide side, int centerX, int y) {
        Component label = sideText(side);
        g.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float tick) {
        // If auto export is turned off while the configuration page is open, the screen falls back
        // to the main page on the next frame.
        if (configurationOpen && !menu.autoExport()) {
            changePage(false);
        }
        if (configuration != null) {
            configuration.visible = configuration.active = menu.autoExport();
        }
        if (effects != null) {
            // The effects icon is moved each frame because toolbarHeight() depends on auto export.
            effects.setY(topPos + toolbarHeight() - 20);
        }
        // Arrows refresh their active state and tooltip before they are drawn.
        for (RankArrow arrow : arrows) {
            arrow.update();
        }
        super.render(g, mouseX, mouseY, tick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int x, int y) {
        int localX = x - leftPos;
        int localY = y - topPos;
        // The points column covers x 91 to 168 and y 16 to 80 in 13-pixel rows; localY 42 gives
        // row (42-16)/13 = 2.
        if (!configurationOpen && menu.getCarried().isEmpty()
                && localX >= 91 && localX < 169 && localY >= 16 && localY < 81) {
            int row = (localY - 16) / 13;
            MutableComponent label = Component.translatable(GeneBankTraits.at(row).key()).append(": ")
                    .append(Long.toString(menu.points(row)));
            // The full label appears only when it is wider than the 68 pixels that drawTrimmed
            // allows, that is, when the drawn text was cut short.
            if (font.width(label) > 68) {
                g.renderTooltip(font, label, x, y);
            }
        }
        // Upgrade slots get a custom tooltip: the item's own lines, a blank line, then the list of
        // accepted upgrades.
        if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 39 && hoveredSlot.index < 43
                && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            // These strings are generated when the tooltip is rendered, not frozen with the first detected locale.
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            lines.add(upgradeLine("item.ae2.speed_card"));
            // The overload card is listed only when the optional ae2cs mod is loaded.
            if (ModList.get().isLoaded("ae2cs")) {
                lines.add(upgradeLine("gui.ae2mm.overload_card"));
            }
            g.renderComponentTooltip(font, lines, x, y);
        } else {
            super.renderTooltip(g, x, y);
        }
    }

    private Component upgradeLine(String name) {
        // Gray line naming the upgrade with a limit of 4 as the second argument.
        return Component.translatable("gui.ae2mm.upgrade_limit",
                Component.translatable(name), 4).withStyle(ChatFormatting.GRAY);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // Icons are tested first, then arrows; the first hit ends the search. On the configuration
        // page, clicks that miss every control are swallowed so slot handling never sees them.
        for (AltarIconButton icon : icons) {
            if (icon.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        for (RankArrow arrow : arrows) {
            if (arrow.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        return configurationOpen || super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A release counts as consumed if its press started on a control or any icon reports a
        // release; arrows are unpressed so they leave their disabled sprite.
        boolean consumed = controlPress;
        controlPress = false;
        for (AltarIconButton icon : icons) {
            consumed |= icon.releasePress();
        }
        for (RankArrow arrow : arrows) {
            arrow.pressed = false;
        }
        if (consumed || configurationOpen) {
            // Ends the dragging state here, since super.mouseReleased is skipped.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        // The configuration page never counts a click as outside. On the main page, the right slot
        // panel and the left toolbar strip count as inside.
        if (configurationOpen) {
            return false;
        }
        if (x >= left + imageWidth && x < left + imageWidth + 24 && y >= top && y < top + 80) {
            return false;
        }
        if (x >= left - 24 && x < left && y >= top && y < top + toolbarHeight()) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }

    private void drawTraits(GuiGraphics g) {
        for (int i = 0; i < 5; i++) {
            GeneBankTraits trait = GeneBankTraits.at(i);
            int selected = menu.target(i);
            // Rows are 19 pixels apart starting at 7: row 0 puts its name at y 9 and its selected
            // rank at y 17, coloured by the trait.
            int y = 7 + i * 19;
            drawTraitText(g, Component.translatable(trait.key()).getString(), y + 2, BORDER);
            drawTraitText(g, Component.translatable(trait.key() + "." + selected).getString(), y + 10, trait.color(selected));
            String points = Component.translatable(trait.key()).getString() + ": " + menu.points(i);
            // Points lines go in the right column at x 96, 13 pixels apart, cut to 68 pixels.
            drawTrimmed(g, points, 96, 17 + i * 13, 68, BORDER);
        }
        if (menu.pointsMissing()) {
            drawTrimmed(g, Component.translatable("gui.ae2mm.gene_bank.insufficient").getString(), 96, 89, 68, -6742222);
        }
    }

    // Trait names and values are drawn scaled down so they fit beside the rank arrows.
    private void drawTraitText(GuiGraphics g, String text, int y, int color) {
        // The translation to x 11 and the 0.75 scale are undone in finally, so the pose stack
        // stays balanced even if drawing throws. The 53-pixel limit is in scaled units, about 40
        // screen pixels.
        PoseStack pose = g.pose();
        pose.pushPose();
        try {
            pose.translate(11.0F, y, 0.0F);
            pose.scale(TRAIT_TEXT_SCALE, TRAIT_TEXT_SCALE, 1.0F);
            drawTrimmed(g, text, 0, 0, 53, color);
        } finally {
            pose.popPose();
        }
    }

    private void drawTrimmed(GuiGraphics g, String text, int x, int y, int width, int color) {
        // Text that fits is drawn unchanged; otherwise it is cut to the width minus the ellipsis
        // width and the ellipsis is appended, so the result never exceeds the width.
        String shown = font.width(text) <= width ? text
                : font.plainSubstrByWidth(text, width - font.width("…")) + "…";
        g.drawString(font, shown, x, y, color, false);
    }

    /**
     * Arrow button that lowers or raises the target rank of one trait, drawn as enabled, hovered or disabled sprite.
     */
    private final class RankArrow extends Button {
        private static final ResourceLocation ARROWS = ResourceLocation
                .parse("ae2mm:textures/gui/ae_enchanting_table.png");
        private final int row;
        private final int sign;
        private boolean pressed;

        RankArrow(int row, int sign) {
            // The lower arrow sits at x +53 and the raise arrow at +68. The button id is 120 +
            // row*2 + sign, so the raise arrow of row 2 sends 125.
            super(leftPos + 53 + sign * 15, topPos + 9 + row * 19, 15, 15,
                    Component.translatable(sign == 0 ? "gui.ae2mm.gene_bank.lower" : "gui.ae2mm.gene_bank.raise"),
                    b -> send(120 + row * 2 + sign), Button.DEFAULT_NARRATION);
            this.row = row;
            this.sign = sign;
        }

        void update() {
            GeneBankTraits trait = GeneBankTraits.at(row);
            int rank = menu.target(row);
            // Lower is active above rank 0, and raise is active below the trait maximum.
            active = sign == 0 ? rank > 0 : rank < trait.maximum();
            // The tooltip shows the clamped rank one step away and its cost.
            int destination = trait.clamp(rank + (sign == 0 ? -1 : 1));
            setTooltip(Tooltip.create(Component.translatable(trait.key() + "." + destination).append(" · ")
                    .append(Component.translatable("gui.ae2mm.gene_bank.cost", trait.cost(destination)))));
        }

        @Override
        public void onClick(double x, double y, int button) {
            // Marked before the press action runs; the disabled sprite then shows until
            // mouseReleased clears the flag.
            pressed = true;
            super.onClick(x, y, button);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int x, int y, float tick) {
            // Sprite column 0 is idle, 1 is hovered or focused, and 2 is inactive or pressed. The
            // source is u = 192 + 16*column, with v 32 for lower and 16 for raise, and each
            // 16-pixel cell is drawn at 15 pixels.
            int column = active && !pressed ? (isHoveredOrFocused() ? 1 : 0) : 2;
            g.blit(ARROWS, getX(), getY(), 15, 15, 192 + column * 16, sign == 0 ? 32 : 16, 16, 16, 256, 256);
        }
    }

    private int toolbarHeight() {
        // The extra 20 pixels with auto export make room for the configuration icon.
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
        // Resets the menu's flag so it is not left on the configuration page once the screen is
        // gone.
        menu.setConfigurationOpen(false);
        super.removed();
    }
}
