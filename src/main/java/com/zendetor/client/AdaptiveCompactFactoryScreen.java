/*
 * Draws and drives the client window for an adaptive compact factory, switching between a main
 * page, an output-side configuration page and a full-screen catalyzer selector overlay.
 * Server-side actions are never done here: every button, tank click and selector pick sends a
 * numeric id through handleInventoryButtonClick, and the menu's synced getters are read back each
 * frame. The local configurationOpen flag picks the page, and it is mirrored into the menu by init
 * and cleared by removed. A page change clears all widgets and re-runs init, which rebuilds the
 * widget lists and resizes the window. updateConfiguration then sets widget visibility from menu
 * state on every render.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.AdaptiveCompactFactoryMenu;
import com.zendetor.InfusionOutputSide;
import com.zendetor.adaptive.AdaptiveKind;
import com.zendetor.items.FakeCoreItem;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

public final class AdaptiveCompactFactoryScreen extends AbstractContainerScreen<AdaptiveCompactFactoryMenu> {
    /**
     * Resolves the background sheet from the current machine kind, so each call may return a
     * different sheet if the kind changes.
     */
    private ResourceLocation texture() {
        return ResourceLocation.fromNamespaceAndPath("ae2mm",
                "textures/gui/ae_adaptive_compact_factory/" + menu.kind().texture + ".png");
    }

    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "ae_adaptive_compact_factory.md");
    private static final int PANEL = 0xffcbccd4;
    private static final int BORDER = 0xff413f54;
    private static final int LIGHT = 0xfff2f2f2;
    private static final int MAIN_WIDTH = 176;
    private static final int MAIN_HEIGHT = 184;
    private static final int CONFIG_WIDTH = 156;
    private static final int CONFIG_HEIGHT = 136;
    /**
     * Suffixes for formatTeslaCount, indexed by how many times the value was divided by 1000.
     * Seven entries reach "e", which is enough for Long.MAX_VALUE (about 9.22e18, unit 6).
     */
    private static final String[] TESLA_COUNT_UNITS = { "", "k", "m", "g", "t", "p", "e" };
    /**
     * Three significant digits with half-up rounding, so 1234 becomes 1.23 and 1235 becomes 1.24
     * before the unit suffix is added.
     */
    private static final MathContext TESLA_COUNT_PRECISION = new MathContext(3, RoundingMode.HALF_UP);
    /**
     * Altar icon buttons, whose pending press state mouseReleased must clear. Rebuilt on every
     * init.
     */
    private final List<AltarIconButton> icons = new ArrayList<>();
    /**
     * Every clickable widget, offered the click before slots or tanks in mouseClicked. Rebuilt on
     * every init.
     */
    private final List<Button> controls = new ArrayList<>();
    private static final String CATALYZER_TEXT = "gui.ae2mm.catalyzer.";
    private static final ResourceLocation CATALYZER_SELECTOR = ResourceLocation.parse("ae2mm:textures/gui/ae_adaptive_compact_factory/crystal_catalyst_selector.png");
    private static final ResourceLocation CATALYZER_TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/ae_adaptive_compact_factory/crystal_catalyzer.png");
    private static final int SELECTOR_ROWS = 3;
    private static final int SELECTOR_COLUMNS = 9;
    /**
     * 27 cells per selector page, which is the page size used for paging, scroll limits and index
     * maths.
     */
    private static final int SELECTOR_CELLS = SELECTOR_ROWS * SELECTOR_COLUMNS;
    private final List<CatalyzerButton> catalyzerButtons = new ArrayList<>();
    private FactoryProgressMask catalyzerProgress;
    /**
     * Current page of the catalyzer selector. It is reset to 0 when the passive button is pressed
     * and clamped by mouseScrolled.
     */
    private int selectorPage;
    private AltarIconButton configuration, autoExport;
    private AE2Button decrypt, bookmark;
    private AE2Button teslaPull;
    private FactoryProgressMask researchProgress;
    private static final ResourceLocation RESEARCH_GHOST = ResourceLocation.fromNamespaceAndPath("ae2mm",
            "textures/gui/jei/ae_factory_jei.png");
    /**
     * Top-left of the research material grid in window coordinates. Cells are RESEARCH_SPACING
     * apart in three columns, and drawResearch and researchIndexAt share these values.
     */
    public static final int RESEARCH_X = 14;
    public static final int RESEARCH_Y = 19;
    public static final int RESEARCH_SPACING = 18;
    private boolean configurationOpen;
    /**
     * Set when a press was handled by a control or tank, so that the matching release is swallowed
     * instead of reaching the base screen.
     */
    private boolean controlPress;

    public AdaptiveCompactFactoryScreen(AdaptiveCompactFactoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = MAIN_WIDTH;
        imageHeight = MAIN_HEIGHT;
    }

    /**
     * The recipe area is offered only on the main page with no selector overlay, no empty or self
     * kind, and nothing on the cursor.
     */
    public boolean isRecipeAreaAvailable() {
        return !configurationOpen && !menu.catalyzerSelectorOpen() && menu.kind() != AdaptiveKind.NONE
                && !menu.kind().isSelf() && menu.getCarried().isEmpty();
    }

    /**
     * Tesla machines use a fixed 8x40 strip. The other kinds use the 24x18 progress arrow at
     * progressX, at y 25 for catalyzers and at y 48 otherwise, which matches where renderBg draws
     * the progress.
     */
    public Rect2i recipeArea() {
        return menu.kind().isTesla() ? new Rect2i(84, 2, 8, 40)
                : new Rect2i(menu.kind().progressX, menu.kind().isCatalyzer() ? 25 : 48, 24, 18);
    }

    public String nativeMachineId() {
        return menu.kind().id;
    }

    private Component text(String suffix) {
        return Component.translatable("gui.ae2mm.latex." + suffix);
    }

    @Override
    protected void init() {
        // The size must be set before super.init, because the base init centres leftPos and topPos
        // from imageWidth and imageHeight.
        imageWidth = configurationOpen ? CONFIG_WIDTH : MAIN_WIDTH;
        imageHeight = configurationOpen ? CONFIG_HEIGHT : MAIN_HEIGHT;
        super.init();
        icons.clear();
        controls.clear();
        catalyzerButtons.clear();
        // These references are nulled so that updateConfiguration skips the main-page widgets
        // while the configuration page is built without them.
        configuration = null;
        teslaPull = null;
        bookmark = null;
        decrypt = null;
        // Tells the menu which page is shown. removed() resets the flag to false when the screen
        // goes away.
        menu.setConfigurationOpen(configurationOpen);
        if (configurationOpen) {
            // Sends id 100 through changePage(false). The six side toggles each send their side's
            // own button id and show as selected while that side is enabled.
            icon(MAIN_WIDTH - 44, 6, () -> Component.translatable("gui.ae2mm.return"), b -> changePage(false),
                    () -> false, null, GuiIconSprites.RETURN);
            addSide(InfusionOutputSide.TOP, 70, 30);
            addSide(InfusionOutputSide.LEFT, 34, 62);
            addSide(InfusionOutputSide.FRONT, 70, 62);
            addSide(InfusionOutputSide.RIGHT, 106, 62);
            addSide(InfusionOutputSide.BOTTOM, 70, 94);
            addSide(InfusionOutputSide.BACK, 106, 94);
        } else {
            icon(-20, 4, () -> ButtonToolTips.OpenGuide.text(), b -> {
                if (minecraft.player != null) {
                    GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
                }
            }, () -> false, () -> Icon.HELP, null);
            // The toolbar icons sit 20 pixels apart at x -20, inside the left strip sized by
            // toolbarHeight. Auto-export sends id 0.
            autoExport = icon(-20, 24, () -> ButtonToolTips.AutoExport.text(), b -> send(0), menu::autoExport,
                    () -> menu.autoExport() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF, null);
            configuration = icon(-20, 44, () -> Component.translatable("gui.ae2mm.output_configuration"),
                    b -> changePage(true), () -> false, null, GuiIconSprites.DIRECTION);
            // The decrypt button sends id 140. The bookmark button sends nothing to the server and
            // repeats the research-complete and empty-cursor checks locally before bookmarking.
            decrypt = addRenderableWidget(new AE2Button(leftPos + 76, topPos + 73, 34, 18,
                    Component.translatable("gui.ae2mm.research.decrypt"), b -> send(140)));
            bookmark = addRenderableWidget(new AE2Button(leftPos + 116, topPos + 73, 34, 18,
                    Component.translatable("gui.ae2mm.research.bookmark"), b -> {
                        if (menu.researchComplete() && menu.getCarried().isEmpty())
                            ResearchJeiBridge.bookmark(menu.researchMaterials());
                    }));
            decrypt.setTooltip(Tooltip.create(Component.translatable("gui.ae2mm.research.decrypt_hint")));
            bookmark.setTooltip(Tooltip.create(Component.translatable("gui.ae2mm.research.bookmark_hint")));
            teslaPull = addRenderableWidget(new TeslaPullButton());
            teslaPull.setTooltip(Tooltip.create(Component.translatable("gui.ae2mm.tesla.pull_dust")));
            controls.add(decrypt);
            controls.add(bookmark);
            controls.add(teslaPull);
            // The first catalyzer button sends 142, and updateConfiguration later relabels it
            // between dust and crystal. Passive sends 143 and resets the selector to page 0.
            // Direct sends 145.
            addCatalyzerButton(43, 30, "dust", "dust_hint", () -> send(142), () -> false);
            addCatalyzerButton(75, 30, "passive", "passive_hint", () -> {
                selectorPage = 0;
                send(143);
            }, menu::catalyzerPassive);
            addCatalyzerButton(107, 26, "direct", "direct_hint", () -> send(145), menu::catalyzerDirect);
        }
        // Applies visibility right away so that the first frame does not show widgets in their
        // default state.
        updateConfiguration();
    }

    private void addSide(InfusionOutputSide side, int x, int y) {
        icon(x, y, () -> sideText(side), b -> send(side.buttonId()),
                () -> menu.isOutputSideEnabled(side), null, null);
    }

    private Component sideText(InfusionOutputSide side) {
        return Component.translatable("gui.ae2mm.output_side."
                + side.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Creates an icon at an offset relative to the window and registers it in icons, in controls
     * and as a renderable, so that it is drawn, clicked and released.
     */
    private AltarIconButton icon(
            int x, int y,
            Supplier<Component> label,
            Button.OnPress action,
            BooleanSupplier selected,
            Supplier<Icon> ae,
            GuiIconSprites sprite) {
        var button = new AltarIconButton(leftPos + x, topPos + y,
                label, action, selected, ae, sprite);
        icons.add(button);
        controls.add(button);
        return addRenderableWidget(button);
    }

    private void send(int id) {
        // If there is no game mode or client, the press is dropped and nothing is sent.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    private void changePage(boolean open) {
        // The configuration page can open only while auto-export is on and the machine supports
        // output configuration. Closing is never refused.
        if (open && (!menu.autoExport() || !menu.supportsOutputConfiguration())) {
            return;
        }
        configurationOpen = open;
        send(open ? 101 : 100);
        // Focus is cleared before clearWidgets so that no removed widget stays focused. init then
        // rebuilds every widget for the new page at the new size.
        setFocused(null);
        clearWidgets();
        init();
    }

    private void updateConfiguration() {
        // If auto-export is switched off or support is lost while the configuration page is open,
        // the page is closed from inside the render loop.
        if (configurationOpen
                && (!menu.autoExport() || !menu.supportsOutputConfiguration())) {
            changePage(false);
        }
        if (autoExport != null) {
            autoExport.visible = autoExport.active = menu.supportsOutputConfiguration();
        }
        if (configuration != null) {
            configuration.visible = menu.autoExport() && menu.supportsOutputConfiguration();
            configuration.active = configuration.visible;
        }
        if (decrypt != null) {
            // Decrypt and bookmark are built together in init, so a non-null decrypt implies
            // bookmark is non-null too.
            decrypt.visible = bookmark.visible = menu.researchMode();
            decrypt.active = menu.canDecrypt() && menu.getCarried().isEmpty();
            bookmark.active = menu.researchComplete() && menu.getCarried().isEmpty()
                    && ResearchJeiBridge.available();
        }
        if (teslaPull != null) {
            teslaPull.visible = menu.kind() == AdaptiveKind.TESLA;
            teslaPull.active = teslaPull.visible && !menu.teslaExtremeMode()
                    && menu.getCarried().isEmpty();
        }
        for (var button : catalyzerButtons) {
            button.visible = menu.kind().isCatalyzer();
            button.active = button.visible && menu.getCarried().isEmpty();
        }
        // The first catalyzer button is the dust/crystal toggle. It reads "crystal" while the menu
        // reports dust mode and "dust" otherwise, and updateLabel only rebuilds the text when this
        // changes.
        if (!catalyzerButtons.isEmpty()) {
            var mode = catalyzerButtons.getFirst();
            mode.updateLabel(menu.catalyzerDust() ? "crystal" : "dust",
                    menu.catalyzerDust() ? "crystal_hint" : "dust_hint");
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float tick, int mx, int my) {
        // The configuration page has no texture and draws only the generic bordered panel.
        if (configurationOpen) {
            panel(g, leftPos, topPos, imageWidth, imageHeight);
            return;
        }
        g.blit(texture(), leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        if (menu.kind().isTesla()) {
            drawTeslaInfo(g);
        }
        if (menu.researchMode()) {
            drawResearch(g);
        }
        if (menu.kind().isCatalyzer()) {
            // Catalyzers draw their single tank at x 0. Other kinds draw tank 0 at tankX(0) only
            // when they have fluid capacity, and tank 1 only when outputFluid is true.
            drawFluid(g, 0, 39, 20, 14, 50);
            if (menu.progress() > 0) {
                if (catalyzerProgress == null) {
                    // The mask is created lazily on the first frame with progress and is then
                    // reused.
                    catalyzerProgress = new FactoryProgressMask(CATALYZER_TEXTURE, 84, 25, 24, 18);
                }
                catalyzerProgress.draw(g, leftPos, topPos, (float) menu.progress());
            }
        } else if (menu.kind().fluidCapacity > 0) {
            drawFluid(g, 0, menu.kind().tankX(0), 32, 14, 50);
        }
        if (menu.kind().outputFluid()) {
            drawFluid(g, 1, menu.kind().tankX(1), 32, 14, 50);
        }
        // progress is a fraction of the 24-pixel arrow, so 0.5 reveals 12 pixels. Tesla and
        // catalyzer kinds are skipped because they use their own displays.
        int progress = (int) (24 * menu.progress());
        if (progress > 0 && !menu.kind().isTesla() && !menu.kind().isCatalyzer()) {
            g.blit(texture(), leftPos + menu.kind().progressX, topPos + 48, 184, 8, progress, 18, 256, 256);
        }
        // The left strip backs the toolbar icons and the right strip backs the upgrade slots.
        // hasClickedOutside uses the same sizes so that clicks on them stay inside the window.
        panel(g, leftPos - 24, topPos, 24, toolbarHeight());
        panel(g, leftPos + MAIN_WIDTH, topPos, 24, MultiplicationScreen.panelHeight(menu, 80));
        // There are four upgrade slot frames, 18 pixels apart starting at menu.upgradeStart. The
        // placeholder icon shows only in empty slots.
        for (int i = 0; i < 4; i++) {
            int x = leftPos + 180;
            int y = topPos + 5 + i * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(x - 1, y - 1).blit(g);
            if (!menu.getSlot(menu.upgradeStart + i).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(x, y).blit(g);
            }
        }
    }

    @Override
    protected void renderSlot(GuiGraphics graphics, Slot slot) {
        // Only the menu's first slot, and only while it holds a fake core, is drawn inside the
        // FakeCoreAppearance wrapper.
        if (slot == menu.slots.getFirst() && FakeCoreItem.isCore(slot.getItem())) {
            FakeCoreAppearance.inFactorySlot(() -> super.renderSlot(graphics, slot));
        } else {
            super.renderSlot(graphics, slot);
        }
    }

    @Override
    protected void renderSlotContents(GuiGraphics graphics, ItemStack stack, Slot slot,
            String countText) {
        // The count label is hidden on the Tesla machine's container slot 0 while it is active,
        // and the item is still drawn.
        if (menu.kind().isTesla() && slot.container == menu.machine
                && slot.getContainerSlot() == 0 && slot.isActive()) {
            countText = "";
        }
        super.renderSlotContents(graphics, stack, slot, countText);
    }

    private void drawTeslaInfo(GuiGraphics g) {
        int x = leftPos + 7;
        // Label widths differ by row. The top four lines may run to x 83 and the two lower lines
        // to x 78, and longer text scrolls inside that width.
        int upperRight = leftPos + 83;
        int lowerRight = leftPos + 78;
        int white = 0xfff2f2f2;
        int pink = 0xffff88cc;
        int green = 0xff66f58c;
        int red = 0xffff7272;
        String prefix = "gui.ae2mm.tesla.";
        boolean online = menu.networkOnline();
        boolean extreme = menu.teslaExtremeMode();
        // All lines share one timestamp so that their scrolling stays in step within a frame.
        long time = Util.getMillis();
        drawTeslaLine(g, Component.translatable(prefix
                + (online ? "online" : "offline")), x, topPos + 5, upperRight,
                online ? green : red, time);
        drawTeslaLine(g, Component.translatable(prefix + "high_voltage",
                        formatTeslaCount(menu.teslaHighVoltage())), x,
                topPos + 15, upperRight, white, time);
        drawTeslaLine(g, Component.translatable(prefix + "extreme_high_voltage",
                        formatTeslaCount(menu.teslaExtremeHighVoltage())), x,
                topPos + 25, upperRight, pink, time);
        drawTeslaLine(g, Component.translatable(prefix + "stored_fe",
                        formatTeslaCount(menu.teslaStoredFe())), x, topPos + 35,
                upperRight, green, time);
        drawTeslaLine(g, Component.translatable(prefix + (extreme ? "extreme_mode"
                : "high_mode")), x, topPos + 60, lowerRight, extreme ? pink : white,
                time);
        drawTeslaLine(g, Component.translatable(prefix + "dust_count",
                        formatTeslaCount(menu.teslaDustCount())), x, topPos + 72,
                lowerRight, pink, time);
    }

    /**
     * Values under 1000, including all negatives, are printed as they are. Otherwise the value is
     * scaled by 1000 per unit and rounded to three significant digits. For example, 1234 gives
     * unit 1, 1.234, 1.23 and "1.23k".
     */
    static String formatTeslaCount(long amount) {
        if (amount < 1000) {
            return Long.toString(amount);
        }
        int unit = 0;
        for (long whole = amount; whole >= 1000; whole /= 1000) {
            unit++;
        }
        var rounded = BigDecimal.valueOf(amount)
                .movePointLeft(unit * 3)
                .round(TESLA_COUNT_PRECISION);
        // Rounding can carry up to 1000, for example 999950 gives 999.950, then 1.00E+3. That case
        // is moved up one unit, so the result is "1m" instead of "1000k".
        if (rounded.compareTo(BigDecimal.valueOf(1000)) >= 0) {
            rounded = rounded.movePointLeft(3);
            unit += 1;
        }
        return rounded.stripTrailingZeros().toPlainString()
                + TESLA_COUNT_UNITS[unit];
    }

    private void drawTeslaLine(GuiGraphics g, Component text, int x, int y,
            int right, int color, long time) {
        // overflow is how many pixels the text is wider than the column. Text that fits is drawn
        // once without scrolling.
        int overflow = font.width(text) - (right - x);
        if (overflow <= 0) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        int padding = 22;
        // This is a triangle wave over 2*(overflow+22) steps of 65 ms. Subtracting 11 and clamping
        // adds a hold at each end. With overflow 10 the period is 64, and the offset stays 0 for
        // the first 11 steps of each half, rises to 10, and then holds.
        int period = 2 * (overflow + padding);
        int frame = Math.floorMod(time / 65, period);
        int offset = Math.clamp(Math.min(frame, period - frame)
                - padding / 2, 0, overflow);
        // The clip limits the shifted text to the column. finally makes sure the scissor is always
        // popped, even if drawing throws.
        g.enableScissor(x, y, right, y + font.lineHeight + 1);
        try {
            g.drawString(font, text, x - offset, y, color, false);
        } finally {
            g.disableScissor();
        }
    }

    private void drawResearch(GuiGraphics g) {
        List<ItemStack> materials = menu.researchMaterials();
        for (int i = 0; i < materials.size(); i++) {
            // Materials fill three columns. Index 4, for example, lands one spacing right and one
            // spacing down from RESEARCH_X and RESEARCH_Y.
            g.renderItem(materials.get(i), leftPos + RESEARCH_X + i % 3 * RESEARCH_SPACING,
                    topPos + RESEARCH_Y + i / 3 * RESEARCH_SPACING);
        }
        if (researchProgress == null) {
            researchProgress = new FactoryProgressMask(RESEARCH_GHOST, 80, 65, 48, 36);
        }
        // The mask is drawn twice: once full in a flat grey colour as a backdrop, then filled to
        // researchTicks/120, so 60 ticks shows half.
        researchProgress.draw(g, leftPos + 2, topPos - 37, 1, 0xff989bad);
        researchProgress.draw(g, leftPos + 2, topPos - 37, menu.researchTicks() / 120f);
    }

    /**
     * Returns the index of the research material under the cursor, or -1. It uses the same grid as
     * drawResearch with a 16x16 hit box, and it is disabled on the configuration page, outside
     * research mode, or while the cursor holds an item.
     */
    public int researchIndexAt(double mouseX, double mouseY) {
        if (configurationOpen || !menu.researchMode() || !menu.getCarried().isEmpty()) {
            return -1;
        }
        List<ItemStack> materials = menu.researchMaterials();
        for (int i = 0; i < materials.size(); i++) {
            double x = leftPos + RESEARCH_X + i % 3 * RESEARCH_SPACING;
            double y = topPos + RESEARCH_Y + i / 3 * RESEARCH_SPACING;
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
                return i;
            }
        }
        return -1;
    }

    public ItemStack researchIngredientAt(double mouseX, double mouseY) {
        int index = researchIndexAt(mouseX, mouseY);
        return index < 0 ? ItemStack.EMPTY : menu.researchMaterials().get(index);
    }

    /**
     * Three nested fills: a one-pixel dark border, a one-pixel light bevel, then the panel colour.
     */
    private void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, LIGHT);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL);
    }

    private FluidStack fluid(int tank) {
        return menu.fluid(tank);
    }

    private void drawFluid(GuiGraphics g, int tank, int x, int y, int w, int h) {
        // The tank is skipped entirely when it is empty or its fluid has no still texture.
        FluidStack stack = fluid(tank);
        if (stack.isEmpty()) {
            return;
        }
        IClientFluidTypeExtensions extension
                = IClientFluidTypeExtensions.of(stack.getFluid());
        ResourceLocation texture = extension.getStillTexture(stack);
        if (texture == null) {
            return;
        }
        TextureAtlasSprite sprite = minecraft
                .getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(texture);
        int tint = extension.getTintColor(stack);
        // The fill height is scaled in long arithmetic so that large amounts cannot overflow int.
        // It is at least 1 pixel and never more than h. With h 50, amount 500 and capacity 1000
        // this gives 25. Capacity 0 is treated as 1.
        int filled = Math.clamp((int) ((long) h * stack.getAmount()
                / Math.max(1, menu.capacity())), 1, h);
        // These are the tint's ARGB channels as 0-1 floats. Alpha comes from the top byte and is
        // read with an unsigned shift.
        float r = ((tint >> 16) & 0xff) / 255f;
        float green = ((tint >> 8) & 0xff) / 255f;
        float b = (tint & 0xff) / 255f;
        RenderSystem.enableBlend();
        // The clip keeps only the bottom filled rows of the tank, so the fluid rises from the
        // floor.
        g.enableScissor(leftPos + x, topPos + y + h - filled, leftPos + x + w,
                topPos + y + h);
        // 16-pixel tiles are stacked upward from the bottom until the top is covered. For h 50
        // there are four tiles, starting at y+34, y+18, y+2 and y-14, and the scissor trims the
        // overhang.
        for (int row = y + h - 16; row > y - 16; row -= 16) {
            g.blit(leftPos + x, topPos + row, 0, 16, 16, sprite, r, green, b,
                    ((tint >>> 24) & 0xff) / 255f);
        }
        g.disableScissor();
        // The gauge marks are re-copied from the background texture over the fluid: ten rows 5
        // pixels apart, alternating 2 and 4 pixels wide, right-aligned at x+13.
        for (int i = 0; i < 10; i++) {
            int width = i % 2 == 0 ? 2 : 4;
            int tx = (x + 13) - width;
            int ty = y + 3 + 5 * i;
            g.blit(texture(), leftPos + tx, topPos + ty, tx, ty, width, 1, 256, 256);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Label coordinates here are relative to the window's top-left corner, so they line up
        // with the icon offsets used in init.
        if (configurationOpen) {
            g.drawString(font, Component.translatable("gui.ae2mm.output_configuration"),
                    8, 9, BORDER, false);
            drawSideLabel(g, InfusionOutputSide.TOP, 78, 50);
            drawSideLabel(g, InfusionOutputSide.LEFT, 42, 82);
            drawSideLabel(g, InfusionOutputSide.FRONT, 78, 82);
            drawSideLabel(g, InfusionOutputSide.RIGHT, 114, 82);
            drawSideLabel(g, InfusionOutputSide.BOTTOM, 78, 114);
            drawSideLabel(g, InfusionOutputSide.BACK, 114, 114);
            return;
        }
        if (menu.kind().isSelf()) {
            // The first slot's count is clamped to 1-8 and one is added, so the word repeats 2 to
            // 9 times. An empty slot, with count 0, gives 2 repeats.
            int count = Math.clamp(menu.slots.getFirst().getItem().getCount(), 1, 8) + 1;
            String compact = Component.translatable("gui.ae2mm.adaptive_self_compact").getString();
            MutableComponent title = Component.translatable("gui.ae2mm.adaptive_self_title",
                    compact.repeat(count));
            List<FormattedCharSequence> lines = font.split(title, 160);
            // Wrapped to 160 pixels, the lines are centred vertically in the top 100 pixels and
            // horizontally in the main width.
            int y = (100 - lines.size() * font.lineHeight) / 2;
            for (FormattedCharSequence line : lines) {
                g.drawString(font, line, (MAIN_WIDTH - font.width(line)) / 2,
                        y, BORDER, false);
                y += font.lineHeight;
            }
        }
    }

    private void drawSideLabel(GuiGraphics g, InfusionOutputSide side, int centerX, int y) {
        Component label = sideText(side);
        g.drawString(font, label, centerX - font.width(label) / 2, y, BORDER, false);
    }

    /**
     * Catalyzers expose only tank 0, with a fixed 18x54 box. Other kinds need capacity, and tank 1
     * also needs outputFluid. Their box starts 2 pixels left of tankX and at y 30.
     */
    private boolean tankHover(int tank, double x, double y) {
        if (menu.kind().isCatalyzer()) {
            return tank == 0
                    && x >= leftPos + 37 && x < leftPos + 55
                    && y >= topPos + 18 && y < topPos + 72;
        }
        return menu.kind().fluidCapacity > 0
                && (tank == 0 || menu.kind().outputFluid())
                && isHovering(menu.kind().tankX(tank) - 2, 30, 18, 54, x, y);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // While the selector is open it takes every click. A left click on a filled cell sends 256
        // plus the choice index, and any other click does nothing.
        if (menu.catalyzerSelectorOpen()) {
            int choice = selectorIndex(x, y);
            if (button == 0 && choice >= 0) {
                send(256 + choice);
            }
            return true;
        }
        for (var control : controls) {
            if (control.mouseClicked(x, y, button)) {
                controlPress = true;
                return true;
            }
        }
        // Right-clicking a tank is handled here on the main page. With an empty cursor and Shift
        // held it sends 130+tank. Holding an item over tank 0 sends 120. Any other right-click on
        // a tank is still consumed.
        if (!configurationOpen && button == 1) {
            for (int tank = 0; tank < 2; tank++) {
                if (tankHover(tank, x, y)) {
                    if (menu.getCarried().isEmpty() && hasShiftDown()) {
                        send(130 + tank);
                    } else if (tank == 0 && !menu.getCarried().isEmpty()) {
                        send(120);
                    }
                    controlPress = true;
                    return true;
                }
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = controlPress;
        controlPress = false;
        for (AltarIconButton icon : icons) {
            // Every icon's pending press is cleared even after one reports it, because |= keeps
            // the loop going.
            consumed |= icon.releasePress();
        }
        // A handled release stops dragging and is kept from the base screen's slot handling, as is
        // any release while the selector is open.
        if (consumed || menu.catalyzerSelectorOpen()) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top,
            int button) {
        // The configuration page never counts a click as outside.
        if (configurationOpen) {
            return false;
        }
        if (x >= left + MAIN_WIDTH && x < left + MAIN_WIDTH + 24
                && y >= top && y < top + MultiplicationScreen.panelHeight(
                menu, 80)) {
            return false;
        }
        if (x >= left - 24 && x < left && y >= top
                && y < top + toolbarHeight()) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }

    /**
     * The left strip grows with the visible icons: 24 for the guide alone, 44 with the auto-export
     * toggle, and 64 when the configuration icon shows as well, which needs auto-export on.
     */
    private int toolbarHeight() {
        return menu.supportsOutputConfiguration()
                ? menu.autoExport() ? 64 : 44 : 24;
    }

    /**
     * Escape backs out one layer at a time: first the selector, by sending 144, then the
     * configuration page, and only then the whole screen.
     */
    @Override
    public void onClose() {
        if (menu.catalyzerSelectorOpen()) {
            send(144);
        } else if (configurationOpen) {
            changePage(false);
        } else {
            super.onClose();
        }
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // While the selector is open every key is consumed. Only Escape or the inventory key does
        // anything, and it goes through onClose.
        if (!menu.catalyzerSelectorOpen()) {
            return super.keyPressed(key, scanCode, modifiers);
        }
        if (key == InputConstants.KEY_ESCAPE || minecraft.options.keyInventory.matches(key, scanCode)) {
            onClose();
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return menu.catalyzerSelectorOpen()
                || super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!menu.catalyzerSelectorOpen()) {
            return super.mouseScrolled(x, y, horizontal, vertical);
        }
        // last is the final page index. An empty list gives (-1)/27, which is 0 in integer
        // division, and 28 choices give 1. Scrolling up, with positive vertical, moves back a
        // page.
        int last = Math.max(0,
                (menu.catalyzerChoices().size() - 1) / SELECTOR_CELLS);
        selectorPage = Math.clamp(selectorPage - (int) Math.signum(vertical),
                0, last);
        return true;
    }

    /**
     * Clears the menu's configuration flag so that it does not stay set after this screen goes
     * away.
     */
    @Override
    public void removed() {
        menu.setConfigurationOpen(false);
        super.removed();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        // The selector overlay replaces the whole window, including slots and widgets.
        if (menu.catalyzerSelectorOpen()) {
            renderCatalyzerSelector(g, mx, my, tick);
            return;
        }
        // Visibility is recomputed every frame, and this may close the configuration page and
        // rebuild the widgets before drawing.
        updateConfiguration();
        super.render(g, mx, my, tick);
        renderTooltip(g, mx, my);
        if (configurationOpen) {
            return;
        }
        ItemStack material = researchIngredientAt(mx, my);
        if (!material.isEmpty()) {
            g.renderTooltip(font, getTooltipFromContainerItem(material),
                    material.getTooltipImage(), material, mx, my);
        }
        for (int tank = 0; tank < 2; tank++) {
            if (tankHover(tank, mx, my)) {
                FluidStack stack = fluid(tank);
                Component name = stack.isEmpty()
                        ? Component.translatable("gui.ae2mm.dissolution."
                        + (tank == 0 ? "input_fluid" : "output_fluid"))
                        : stack.getHoverName();
                // The tank tooltip shows the fluid name, or a fixed input or output label when the
                // tank is empty, and a second line reading amount / capacity in mB.
                g.renderComponentTooltip(font, List.of(name,
                        Component.literal(menu.amount(tank) + " / "
                                + menu.capacity() + " mB")), mx, my);
            }
        }
    }

    private int selectorIndex(double x, double y) {
        // The selector sheet, 176x68, is centred on the whole screen rather than on the window.
        // The 9x3 grid starts 8 pixels inside it.
        double localX = x - ((width - MAIN_WIDTH) / 2 + 8);
        double localY = y - ((height - 68) / 2 + 8);
        if (localX < 0 || localY < 0 || localX >= SELECTOR_COLUMNS * 18
                || localY >= SELECTOR_ROWS * 18) {
            return -1;
        }
        int px = (int) localX;
        int py = (int) localY;
        // Cells are 16 pixels with a 2-pixel gap. For local (40,20), px%18 is 4 and py%18 is 2, so
        // the point is inside column 2, row 1, which gives page*27 + 9 + 2 = 11. A point in a gap
        // returns -1.
        if (px % 18 >= 16 || py % 18 >= 16) {
            return -1;
        }
        int index = selectorPage * SELECTOR_CELLS
                + py / 18 * SELECTOR_COLUMNS + px / 18;
        return index < menu.catalyzerChoices().size() ? index : -1;
    }

    public int catalyzerIndexAt(double mouseX, double mouseY) {
        return menu.catalyzerSelectorOpen()
                ? selectorIndex(mouseX, mouseY) : -1;
    }

    public ItemStack catalyzerIngredientAt(double mouseX, double mouseY) {
        int index = catalyzerIndexAt(mouseX, mouseY);
        return index < 0 ? ItemStack.EMPTY : menu.catalyzerChoices().get(index);
    }

    /**
     * The index is wrapped by the page size, so any index gives its cell position on the page
     * currently shown.
     */
    public Rect2i catalyzerIngredientArea(int index) {
        int left = (width - MAIN_WIDTH) / 2;
        int top = (height - 68) / 2;
        return new Rect2i(left + 8 + 18 * (index % SELECTOR_COLUMNS),
                top + 8 + 18 * (index % SELECTOR_CELLS / SELECTOR_COLUMNS),
                16, 16);
    }

    private void renderCatalyzerSelector(GuiGraphics g, int mouseX, int mouseY,
            float tick) {
        renderTransparentBackground(g);
        int left = (width - MAIN_WIDTH) / 2;
        int top = (height - 68) / 2;
        List<ItemStack> choices = menu.catalyzerChoices();
        g.blit(CATALYZER_SELECTOR, left, top, 0, 0, 176, 68, 256, 256);
        int hovered = selectorIndex(mouseX, mouseY);
        // Only the current page's cells are drawn, and drawing stops at the first index past the
        // list. The selected choice gets a pink wash and the hovered one a white wash, and both go
        // under the item.
        for (int cell = 0; cell < SELECTOR_CELLS; cell++) {
            int index = selectorPage * SELECTOR_CELLS + cell;
            if (index >= choices.size()) {
                break;
            }
            int x = left + 8 + 18 * (cell % SELECTOR_COLUMNS);
            int y = top + 8 + 18 * (cell / SELECTOR_COLUMNS);
            if (index == menu.catalyzerSelectedIndex()) {
                g.fill(x, y, x + 16, y + 16, 0x66ff75a8);
            }
            if (index == hovered) {
                g.fill(x, y, x + 16, y + 16, 0x55ffffff);
            }
            g.renderItem(choices.get(index), x, y);
        }
        if (hovered >= 0) {
            ItemStack stack = choices.get(hovered);
            g.renderTooltip(font, getTooltipFromContainerItem(stack),
                    stack.getTooltipImage(), stack, mouseX, mouseY);
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        // The shared multiplication tooltip is tried first. If it draws anything, this screen adds
        // nothing.
        if (MultiplicationScreen.tooltip(g, font, hoveredSlot, menu.getCarried(),
                mx, my, stack -> getTooltipFromContainerItem(stack))) {
            return;
        }
        // Upgrade slots with an empty cursor show the item's own tooltip, when there is one,
        // followed by a list of accepted upgrades with their limit of 4. The overload card is
        // listed only while the ae2cs mod is loaded.
        if (!configurationOpen && hoveredSlot != null
                && hoveredSlot.index >= menu.upgradeStart
                && hoveredSlot.index < menu.upgradeStart + 4 && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            addUpgradeLine(lines, Component.translatable("item.ae2.speed_card"), 4);
            if (ModList.get().isLoaded("ae2cs")) {
                addUpgradeLine(lines, Component.translatable("gui.ae2mm.overload_card"), 4);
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

    private void addCatalyzerButton(int x, int width, String label, String hint,
            Runnable click, BooleanSupplier selected) {
        // Every catalyzer button is 18 pixels high on row y 78, and it is added to controls so
        // that it gets clicks before the slots do.
        var button = addRenderableWidget(new CatalyzerButton(
                leftPos + x, topPos + 78, width, click, selected));
        button.updateLabel(label, hint);
        catalyzerButtons.add(button);
        controls.add(button);
    }

    private final class CatalyzerButton extends AE2Button {
        private final BooleanSupplier selected;

        private String lastLabel;

        CatalyzerButton(int x, int y, int width, Runnable click,
                BooleanSupplier selected) {
            super(x, y, width, 18, Component.empty(), button -> click.run());
            this.selected = selected;
        }

        /**
         * The text is rebuilt only when the label key changes, because updateConfiguration calls
         * this every frame. A new hint with the same label is ignored.
         */
        void updateLabel(String label, String hint) {
            if (label.equals(lastLabel)) {
                return;
            }
            lastLabel = label;
            setMessage(Component.translatable(CATALYZER_TEXT + label));
            setTooltip(Tooltip.create(Component.translatable(
                    CATALYZER_TEXT + hint)));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int x, int y, float tick) {
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            // A selected mode uses the highlighted sprite even without hover. The text is grey
            // when inactive, blue when selected, and dark otherwise.
            boolean highlighted = isHoveredOrFocused();
            g.blitSprite(SPRITES.get(active, highlighted || selected.getAsBoolean()),
                    getX(), getY(), getWidth(), getHeight());
            int color = !active ? 0x888888
                    : selected.getAsBoolean() ? 0x315c80 : 0x413f54;
            g.drawString(font, getMessage(),
                    getX() + (getWidth() - font.width(getMessage())) / 2,
                    getY() + (getHeight() - font.lineHeight + 1) / 2,
                    color, false);
        }
    }

    private final class TeslaPullButton extends AE2Button {
        TeslaPullButton() {
            // The width is the passive label's width plus 8, with at least 28, and it is centred
            // on x 88 of the window.
            super(leftPos + 88 - Math.max(28, font.width(Component.translatable(
                    "gui.ae2mm.tesla.passive")) + 8) / 2, topPos + 85,
                    Math.max(28, font.width(Component.translatable(
                            "gui.ae2mm.tesla.passive")) + 8), 12,
                    Component.translatable("gui.ae2mm.tesla.passive"),
                    button -> send(141));
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float tick) {
            // While auto-pull is on and the button is active, it keeps the highlighted sprite with
            // blue text. Otherwise it draws as a normal button.
            if (!menu.teslaAutoPull() || !active) {
                super.renderWidget(g, mx, my, tick);
                return;
            }
            RenderSystem.enableBlend();
            RenderSystem.enableDepthTest();
            g.blitSprite(SPRITES.get(true, true), getX(), getY(), getWidth(), getHeight());
            renderButtonText(g, font, 2, 0xff517497, 0);
        }
    }
}
