/*
 * Renders and handles input for a container screen with two modes, chosen by menu.upgradePage().
 * The status page shows formation, parallel count, duration, network link, task progress and three
 * structure action buttons. The upgrade page shows a row of selectable upgrade cells, a scrollable
 * material list and install, bookmark and order buttons. Server actions are sent through
 * handleInventoryButtonClick with numeric ids (201–203 for structure, 210 + cell for selection,
 * 215 install, 216 order, 217 cancel), and only while the cursor carries nothing. render calls
 * updateButtons every frame, so button visibility and activity follow the menu's synced values.
 * renderBg, renderLabels and the input handlers all branch on the same page flag.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;

import com.zendetor.FactoryControllerMenu;
import com.zendetor.FactoryUpgradeCards;
import com.zendetor.factory.FactoryStructure;
import com.zendetor.factory.FactoryUpgradeFeedback;
import com.zendetor.factory.FactoryUpgrades;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Factory formation status screen with programmed upgrade controls. */
public final class FactoryControllerScreen extends AbstractContainerScreen<FactoryControllerMenu> {
    /**
     * Recipe area rectangle, relative to the GUI origin; isRecipeAreaAvailable tells when it is
     * usable.
     */
    public static final int RECIPE_AREA_X = 24;
    public static final int RECIPE_AREA_Y = 27;
    public static final int RECIPE_AREA_WIDTH = 40;
    public static final int RECIPE_AREA_HEIGHT = 28;
    /**
     * Status-page sheet, 256×256; its top 176×119 region is the page background, and the same
     * sheet is handed to FactoryProgressMask.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_factory_controller_gui.png");
    private static final int TEXTURE_SIZE = 256;
    /**
     * Upgrade-page sheet; only its top 176×100 region is blitted.
     */
    private static final ResourceLocation UPGRADE_TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/jei/ae_adaptive_compact_factory_jei.png");
    /**
     * Colors are ARGB with full alpha, the form that GuiGraphics.fill and drawString take here.
     */
    private static final int BORDER = 0xFF747783;
    private static final int PANEL = 0xFFD8DAE2;
    private static final int TEXT = 0xFF343344;
    private static final int MUTED = 0xFF666776;
    private static final int GOOD = 0xFF28693B;
    private static final int BAD = 0xFFA12828;

    /**
     * Three button columns 52 px apart (46 px wide plus a 6 px gap); the upgrade-page buttons
     * reuse these columns at UPGRADE_BUTTON_Y.
     */
    private static final int BUTTON_Y = 99;
    private static final int BUTTON_WIDTH = 46;
    private static final int BUTTON_HEIGHT = 18;
    private static final int[] BUTTON_X = {13, 65, 117};

    /**
     * index must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
     */
    static int structureButtonX(int index) {
        return BUTTON_X[index];
    }

    static int structureButtonY() {
        return BUTTON_Y;
    }

    static int structureButtonWidth() {
        return BUTTON_WIDTH;
    }

    static int structureButtonHeight() {
        return BUTTON_HEIGHT;
    }

    /**
     * The upgrade page layout is a single cell row at GRID, a 158×50 material text box below it,
     * and a button row at y 77.
     */
    private static final int UPGRADE_BUTTON_Y = 77;
    private static final int GRID_X = 7;
    private static final int GRID_Y = 6;
    private static final int MATERIAL_X = 7;
    private static final int MATERIAL_Y = 26;
    private static final int MATERIAL_WIDTH = 158;
    private static final int MATERIAL_ROWS = 5;
    private static final int MATERIAL_LINE_HEIGHT = 10;
    private static final int UPGRADE_BACKGROUND = 0xFFCBCCD4;
    private static final int MISSING_PATTERN_TEXT = 0xFF725600;
    /**
     * Mouse button whose press was consumed on the upgrade page, so that its release is swallowed
     * as well; -1 means none.
     */
    private int heldUpgradeClick = -1;
    /**
     * Last state the order button tooltip was built for (0 idle, 1 busy, 2 failed); -1 forces a
     * rebuild and is restored in init.
     */
    private int orderTooltipState = -1;
    /**
     * Cache key, together with materialFeedback: when both match the menu's current values,
     * refreshUpgradeMaterials keeps materialLines as they are.
     */
    private int materialSelection = -1;
    /**
     * First visible material line; mouseScrolled keeps it within 0..lines−5, and every rebuild
     * resets it to 0.
     */
    private int materialScroll;
    private FactoryUpgradeFeedback materialFeedback;
    private List<FormattedCharSequence> materialLines = List.of();
    private static final int INFO_X = 94;
    /**
     * Created lazily on the first status-page background draw.
     */
    private FactoryProgressMask progressMask;

    /**
     * A height of 204 covers the 119 px status area (or the 100 px upgrade area) plus the player
     * inventory panel below it.
     */
    public FactoryControllerScreen(FactoryControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 204;
    }

    public boolean isRecipeAreaAvailable() {
        return !menu.upgradePage() && menu.getCarried().isEmpty();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Upgrade page: the inventory panel starts at y 100, so it does not overlap the 100 px
        // texture. The fill then blanks a 162×36 band under the cell row for the material text.
        if(menu.upgradePage()){
            drawInventoryPanel(graphics);
            graphics.blit(UPGRADE_TEXTURE, leftPos, topPos, 0, 0, 176,100,
                    256, 256);
            graphics.fill(leftPos + GRID_X, topPos + GRID_Y + 18, leftPos + GRID_X + 9 * 18,
                    topPos + GRID_Y + 54, UPGRADE_BACKGROUND);
            drawUpgradeMaterials(graphics);
            drawUpgradePanel(graphics);
            var available = FactoryUpgrades.availableMask();
            for(var upgrade : FactoryStructure.Upgrade.values()){
                // Each upgrade gets an 18 px cell by ordinal, so ordinal 2 starts at leftPos + 7 +
                // 36.
                int x = leftPos + GRID_X + upgrade.ordinal() * 18;
                int y = topPos + GRID_Y;
                int color = 0;
                var bit = upgrade.bit();
                // Tint priority: installed is green; selected is blue when ready and red when not;
                // unselected cells get no fill.
                if((menu.installedUpgrades() & bit) != 0){
                    color = 0xFF76B18C;
                }else if((menu.selectedUpgrades() & bit) != 0){
                    color = (menu.readyUpgrades() & bit) != 0
                            ? 0xFF779FD3 : 0xFFD18989;
                }
                if(color != 0){
                    graphics.fill(x + 1, y + 1, x + 17, y + 17, color);
                }
                var icon = upgradeIcon(upgrade);
                // Icons are drawn only for upgrades in the available mask; mouseClicked also
                // ignores left clicks on the other cells.
                if((available & bit) != 0){
                    graphics.renderItem(icon, x + 1, y + 1);
                }
            }
            return;
        }
        graphics.blit(TEXTURE, leftPos, topPos, imageWidth, 119, 0, 0,
                176, 119, TEXTURE_SIZE, TEXTURE_SIZE);
        if (progressMask == null) {
            progressMask = new FactoryProgressMask(TEXTURE);
        }
        // Progress arrives in thousandths, so 500 becomes 0.5.
        float progress = menu.progress() / 1000.0F;
        // state 1: working
        if (menu.processingState() == 1 && menu.durationTicks() > 0) {
            // While working, the fraction of the current tick elapsed is divided by the duration
            // and added, which smooths the bar between updates. For example, duration 20 and
            // partialTick 0.5 add 0.025. The durationTicks > 0 test avoids dividing by zero.
            progress += partialTick / menu.durationTicks();
        }
        progressMask.draw(graphics, leftPos, topPos, progress);
        drawInventoryPanel(graphics);
        drawUpgradePanel(graphics);
    }

    /**
     * selection is compared by value but feedback by reference. A new feedback object with equal
     * content still rebuilds the lines and resets the scroll to the top.
     */
    private void refreshUpgradeMaterials() {
        var selection = menu.selectedUpgrades();
        var feedback = menu.upgradeFeedback();
        if (materialSelection == selection && materialFeedback == feedback) {
            return;
        }
        materialSelection = selection;
        materialFeedback = feedback;
        materialScroll = 0;
        // Wraps the whole text into lines no wider than the 158 px box.
        materialLines = font.split(upgradeMaterialText(selection, feedback),
                MATERIAL_WIDTH);
    }

    /**
     * Zero selection gives empty text. Feedback that has materials lists those materials.
     * Otherwise the text lists the full requirement from FactoryUpgrades.materialIcons as "name
     * ×count". For example, icons A×4 and B×1 give "A ×4", then the separator, then "B ×1".
     */
    static Component upgradeMaterialText(int selection,
                                         FactoryUpgradeFeedback feedback) {
        if (selection == 0) {
            return Component.empty();
        }
        var result = Component.empty();
        var separator = Component.translatable(
                "gui.ae2mm.factory.upgrades.material_separator");
        // Null feedback or an empty materials list falls through to the full requirement list
        // below.
        var materialFound = feedback != null && !feedback.materials().isEmpty();
        if (materialFound) {
            // The missing-ingredients header is added only when the problem is ingredients, not
            // patterns. In pattern mode, each name is instead wrapped in the missing_pattern
            // message.
            if (!feedback.missingPatterns()) {
                result.append(Component.translatable(
                        "gui.ae2mm.factory.upgrades.missing_ingredients"));
            }
            boolean first = true;
            for (var material : feedback.materials()) {
                // The separator is added only between entries, never before the first one or after
                // the last.
                if (!first) {
                    result.append(separator);
                }
                var items = Component.literal(
                        material.getDisplayName().getString());
                result.append(feedback.missingPatterns()
                        ? Component.translatable(
                                "gui.ae2mm.factory.upgrades.missing_pattern", items)
                        : items);
                first = false;
            }
            return result;
        }
        boolean first = true;
        for (var item : FactoryUpgrades.materialIcons(selection)) {
            if (!first) {
                result.append(separator);
            }
            result.append(Component.literal(
                    item.getHoverName().getString() + " ×" + item.getCount()));
            first = false;
        }
        return result;
    }

    private void drawUpgradeMaterials(GuiGraphics graphics) {
        refreshUpgradeMaterials();
        int color = 0xFF000000;
        // Uses the same test as the text builder, so the color always matches the text kind:
        // MISSING_PATTERN_TEXT for patterns, BAD for ingredients, black for the plain requirement
        // list.
        if (materialFeedback != null && !materialFeedback.materials().isEmpty()) {
            color = materialFeedback.missingPatterns()
                    ? MISSING_PATTERN_TEXT : BAD;
        }
        int x = leftPos + MATERIAL_X;
        int y = topPos + MATERIAL_Y;
        // Draws at most five lines starting at materialScroll, and stops early at the end of the
        // list.
        for (int row = 0;
             row < MATERIAL_ROWS && materialScroll + row < materialLines.size();
             row++) {
            graphics.drawString(font, materialLines.get(materialScroll + row), x,
                    y + row * MATERIAL_LINE_HEIGHT, color, false);
        }
        // No scrollbar is drawn when every line fits.
        if (materialLines.size() <= MATERIAL_ROWS) {
            return;
        }
        // Track is 50 px. The knob is proportional to the visible share, with a minimum of 3 px,
        // and the offset maps scroll 0..size−5 onto 0..track−knob. For example, 8 lines give a
        // knob of 31, and scroll 2 gives an offset of 19×2/3 = 12. The divisor is positive because
        // size > 5 here.
        var track = MATERIAL_ROWS * MATERIAL_LINE_HEIGHT;
        var knob = Math.max(3, track * MATERIAL_ROWS / materialLines.size());
        var offset = (track - knob) * materialScroll
                / (materialLines.size() - MATERIAL_ROWS);
        graphics.fill(x + MATERIAL_WIDTH + 2, y, x + MATERIAL_WIDTH + 4,
                y + track, 0xFFB6B8C3); //淡色滑轨
        graphics.fill(x + MATERIAL_WIDTH + 2, y + offset, x + MATERIAL_WIDTH + 4,
                y + offset + knob, BORDER);
    }

    private void drawInventoryPanel(GuiGraphics graphics) {
        // The panel top depends on the page, but the slot backgrounds use the fixed y values 126
        // and 184. Each background is offset one pixel up and left to frame the 16 px item.
        int top = topPos + (menu.upgradePage() ? 100 : 119);
        graphics.fill(leftPos, top, leftPos + imageWidth, topPos + imageHeight, BORDER);
        graphics.fill(leftPos + 1, top + 1, leftPos + imageWidth - 1,
                topPos + imageHeight - 1, 0xFFF7F7FA);
        graphics.fill(leftPos + 2, top + 2, leftPos + imageWidth - 2,
                topPos + imageHeight - 2, PANEL);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                Icon.SLOT_BACKGROUND.getBlitter()
                        .dest(leftPos + 8 + column * 18 - 1, topPos + 126 + row * 18 - 1)
                        .blit(graphics);
            }
        }
        for (int column = 0; column < 9; column++) {
            Icon.SLOT_BACKGROUND.getBlitter()
                    .dest(leftPos + 8 + column * 18 - 1, topPos + 184 - 1)
                    .blit(graphics);
        }
    }

    private void drawUpgradePanel(GuiGraphics graphics) {
        int x = leftPos + imageWidth;
        int width = 24;
        // The height comes from MultiplicationScreen.panelHeight; hasClickedOutside uses the same
        // width and height so clicks inside this panel stay in the GUI.
        int height = MultiplicationScreen.panelHeight(menu,
                menu.standardUpgradePanelHeight());
        graphics.fill(x, topPos, x + width, topPos + height, BORDER);
        graphics.fill(x + 1, topPos + 1, x + width - 1, topPos + height - 1,
                0xFFFFFFFF);
        graphics.fill(x + 2, topPos + 2, x + width - 2, topPos + height - 2,
                PANEL);
        // Only menu slots 0 and 1, at x 180 and y 8 or 26. Inactive slots are skipped, and empty
        // ones get the upgrade placeholder icon.
        for (int slot = 0; slot < 2; slot++) {
            if (!menu.getSlot(slot).isActive()) {
                continue;
            }
            int slotX = leftPos + 180;
            int slotY = topPos + 8 + slot * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(slotX - 1, slotY - 1)
                    .blit(graphics);
            if (!menu.getSlot(slot).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(slotX, slotY)
                        .blit(graphics);
            }
        }
        // The creative slot is drawn at its own slot coordinates rather than in the two-slot
        // column.
        var creative = menu.creativeSlot();
        if (creative.isActive()) {
            Icon.SLOT_BACKGROUND.getBlitter()
                    .dest(leftPos + creative.x - 1, topPos + creative.y - 1)
                    .blit(graphics);
            if (!creative.hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter()
                        .dest(leftPos + creative.x, topPos + creative.y)
                        .blit(graphics);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The upgrade page has no labels; its text comes from drawUpgradeMaterials and the
        // buttons.
        if (menu.upgradePage()) {
            return;
        }
        centered(graphics, Component.translatable("gui.ae2mm.factory.structure_short",
                Component.translatable(menu.isFormed()
                        ? "gui.ae2mm.factory.formed" : "gui.ae2mm.factory.unformed")),
                44, 10, menu.isFormed() ? GOOD : BAD);
        // When formed, the values are filled in, with "!" after the parallel count in creative
        // mode. When unformed, the same keys get an empty argument so the labels keep their place.
        if (menu.isFormed()) {
            graphics.drawString(font, Component.translatable("gui.ae2mm.factory.parallel",
                    " " + menu.parallel() + (menu.creativeMode() ? "!" : "")),
                    INFO_X, 10, TEXT, false);
            graphics.drawString(font, Component.translatable(
                    "gui.ae2mm.factory.duration", " " + menu.durationTicks()),
                    INFO_X, 27, TEXT, false);
        } else {
            graphics.drawString(font, Component.translatable(
                    "gui.ae2mm.factory.parallel", ""), INFO_X, 10, TEXT, false);
            graphics.drawString(font, Component.translatable(
                    "gui.ae2mm.factory.duration", ""), INFO_X, 27, TEXT, false);
        }
        graphics.drawString(font, Component.translatable("gui.ae2mm.factory.ae_status",
                Component.translatable(menu.isAeConnected()
                        ? "gui.ae2mm.factory.connected"
                        : "gui.ae2mm.factory.disconnected")), INFO_X,
                44, menu.isAeConnected() ? GOOD : MUTED, false);
        drawTaskText(graphics);
        var status = statusText();
        // The action message shares y 88 with the task warnings, so it is suppressed while illegal
        // patterns are reported. An empty status string is also skipped.
        if (menu.illegalPatterns() == 0 && !status.getString().isEmpty()) {
            centered(graphics, status, 88, 88, statusColor());
        }
    }

    private void drawTaskText(GuiGraphics graphics) {
        // Maps the processingState codes to translation suffixes. Code 0 or an unknown code shows
        // "collecting" when tasks are queued and "idle" otherwise.
        var stateKey = switch (menu.processingState()) {
            case 1 -> "working";
            case 2 -> "waiting_network";
            case 3 -> "waiting_energy";
            case 4 -> "waiting_chemical";
            case 5 -> "waiting_recipe";
            case 6 -> "waiting_output";
            case 7 -> "waiting_structure";
            default -> menu.queuedTasks() > 0 ? "collecting" : "idle";
        };
        graphics.drawString(font, font.plainSubstrByWidth(
                Component.translatable("gui.ae2mm.factory." + stateKey).getString(), 155),
                10, 64, TEXT, false);
        // Joins the task outputs with a full-width comma; the result is trimmed to 155 px like the
        // state line.
        var outputs = menu.taskDisplay().stream()
                .map(stack -> stack.what().getDisplayName().getString()
                        + " ×" + stack.amount())
                .collect(Collectors.joining("，"));
        graphics.drawString(font, font.plainSubstrByWidth(outputs, 155),
                10, 76, TEXT, false);
        // The illegal-pattern warning wins. The chemical notice appears only when no action status
        // is set, because renderLabels would otherwise draw the status text at the same y.
        if (menu.illegalPatterns() > 0) {
            centeredTask(graphics, Component.translatable(
                    "gui.ae2mm.factory.illegal_pattern",
                    menu.illegalPatterns()), BAD);
        } else if (menu.chemicalPaused() > 0 && menu.actionStatus() == 0) {
            centeredTask(graphics, Component.translatable(
                    "gui.ae2mm.factory.waiting_chemical"), MUTED);
        }
    }

    private void centeredTask(GuiGraphics graphics, Component text, int color) {
        var trimmed = font.plainSubstrByWidth(text.getString(), 155);
        graphics.drawString(font, trimmed, 88 - font.width(trimmed) / 2,
                88, color, false);
    }

    /**
     * Action codes 1–9 map to messages. Amounts are clamped to at least 1 for not_enough and
     * conflict, and to at least 0 for dismantle_done. Code 0 or an unknown code gives empty text,
     * which renderLabels skips.
     */
    private Component statusText() {
        return switch (menu.actionStatus()) {
            case 1 ->
                    Component.translatable("gui.ae2mm.factory.not_enough",
                            Math.max(1, menu.actionAmount()));
            case 2 ->
                    Component.translatable("gui.ae2mm.factory.conflict",
                            Math.max(1, menu.actionAmount()));
            case 3 ->
                    Component.translatable("gui.ae2mm.factory.place_done");
            case 4 ->
                    Component.translatable("gui.ae2mm.factory.dismantle_done",
                            Math.max(0, menu.actionAmount()));
            case 5 ->
                    Component.translatable("gui.ae2mm.factory.already_formed");
            case 6 ->
                    Component.translatable("gui.ae2mm.factory.return_full");
            case 7 ->
                    Component.translatable("gui.ae2mm.factory.dismantle_unformed");
            case 8 ->
                    Component.translatable("gui.ae2mm.factory.dismantle_progress",
                            menu.dismantleClicks());
            case 9 ->
                    Component.translatable("gui.ae2mm.factory.place_failed");
            default -> Component.empty();
        };
    }

    private int statusColor() {
        // Failure codes are red and completion codes green; informational codes and the empty case
        // use TEXT.
        return switch (menu.actionStatus()) {
            case 1, 2, 6, 9 -> BAD;
            case 3, 4 -> GOOD;
            default -> TEXT;
        };
    }

    private void centered(GuiGraphics graphics, Component text, int centerX, int y,
                          int color) {
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /**
     * updateButtons indexes upgradeButtons by position, so their insertion order (install,
     * bookmark, order) must stay fixed.
     */
    private final List<AE2Button> actionButtons = new ArrayList<>();
    private final List<AE2Button> upgradeButtons = new ArrayList<>();

    @Override
    protected void init() {
        super.init();
        // init can run again, for example on resize; clearing first keeps only the widgets added
        // in this call. orderTooltipState is reset so the new order button gets its tooltip on the
        // next updateButtons.
        actionButtons.clear();
        upgradeButtons.clear();
        orderTooltipState = -1;
        String[] labels = {"project", "place", "dismantle"};
        for (int i = 0; i < labels.length; i++) {
            // structure actions are button ids 201..203
            int action = 201 + i;
            AE2Button button = new AE2Button(leftPos + structureButtonX(i),
                    topPos + structureButtonY(), structureButtonWidth(),
                    structureButtonHeight(),
                    Component.translatable("gui.ae2mm.factory." + labels[i]), btn -> {
                        // The click is dropped while the cursor holds a stack; this matches the
                        // button being disabled in that state.
                        if (menu.getCarried().isEmpty() && minecraft != null && minecraft.gameMode != null) {
                            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
                        }
                    });
            actionButtons.add(addRenderableWidget(button));
        }
        var upgradeLabels = new String[]{"install", "bookmark",
                "order"};
        for(int i = 0; i < upgradeLabels.length; i++){
            int index = i;
            var key = "gui.ae2mm.factory.upgrades." + upgradeLabels[i];
            AE2Button button = new AE2Button(leftPos + structureButtonX(i),
                    topPos + UPGRADE_BUTTON_Y, structureButtonWidth(),
                    structureButtonHeight(), Component.translatable(key),
                    btn -> {
                        // Bookmark stays on the client: it passes the selection's material icons
                        // to ResearchJeiBridge and sends nothing to the server.
                        if (index == 1) {
                            ResearchJeiBridge.bookmark(FactoryUpgrades
                                    .materialIcons(menu.selectedUpgrades()));
                        } else {
                            // 215: install, 216: order
                            sendUpgradeButton(index == 0 ? 215 : 216);
                        }
                    });
            // Base hint; updateButtons later replaces the order button's tooltip with its
            // state-specific version.
            button.setTooltip(Tooltip.create(Component.translatable(key + "_hint")));
            upgradeButtons.add(addRenderableWidget(button));
        }
        // Sets visibility and activity at once, before the first frame.
        updateButtons();
    }

    private void sendUpgradeButton(int action) {
        if (menu.getCarried().isEmpty() && minecraft != null
                && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                    action);
        }
    }

    /**
     * Looks up upgrade.machine in the item registry. An unknown id yields ItemStack.EMPTY, which
     * renders as nothing and gets no tooltip.
     */
    private static ItemStack upgradeIcon(FactoryStructure.Upgrade upgrade){
        return BuiltInRegistries.ITEM.getOptional(upgrade.machine)
                .map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    private int upgradeCell(double mouseX, double mouseY){    //返回槽位
        // Converts the cursor to a cell in the single 18 px row; for example, dx 40 gives cell 2.
        // A cursor outside the row gives −1. Since dx ≥ 0 there, the int cast truncates down.
        double dx = mouseX - leftPos - GRID_X;
        double dy = mouseY - topPos - GRID_Y;
        return dx >= 0 && dx < FactoryStructure.Upgrade.values().length * 18
                && dy >= 0 && dy < 18 ? (int) dx / 18 : -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if(menu.upgradePage()){
            int cell = upgradeCell(mouseX, mouseY);
            if(cell >= 0){
                // Only a left click on an available cell sends a selection. Other buttons, and
                // clicks on unavailable cells, are still consumed.
                if(button == 0 && (FactoryUpgrades.availableMask() & FactoryStructure.Upgrade.values()[cell].bit()) != 0){
                    // upgrade selection ids start at 210
                    sendUpgradeButton(210 + cell);
                }
                // Remembers the consumed button so mouseReleased swallows its release too.
                heldUpgradeClick = button;
                return true;
            }
            // A right click on the order button while an order is busy sends the cancel request.
            // Coordinates are GUI-relative, as isHovering expects.
            if(button == 1 && menu.upgradeOrderBusy() && isHovering(
                    structureButtonX(2), UPGRADE_BUTTON_Y,
                    structureButtonWidth(), structureButtonHeight(),
                    mouseX, mouseY)){
                // 217: cancel order
                sendUpgradeButton(217);
                heldUpgradeClick = button;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button){
        // Only one held button is tracked; releasing it clears the record.
        if(button == heldUpgradeClick){
            heldUpgradeClick = -1;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX,
                                 double scrollY) {
        // Scrolling works only over the material box, including its 4 px scrollbar. Each notch
        // moves one line, and scrolling up moves toward earlier lines. The lines are refreshed
        // first so the size is current. If all lines fit, the event goes to super.
        if (menu.upgradePage() && scrollY != 0
                && isHovering(MATERIAL_X, MATERIAL_Y, MATERIAL_WIDTH + 4,
                MATERIAL_ROWS * MATERIAL_LINE_HEIGHT, mouseX, mouseY)) {
            refreshUpgradeMaterials();
            if (materialLines.size() > MATERIAL_ROWS) {
                materialScroll = Math.clamp(
                        materialScroll + (scrollY > 0 ? -1 : 1),
                        0, materialLines.size() - MATERIAL_ROWS);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft,
                                        int guiTop, int button) {
        // A click in the side upgrade panel counts as inside the GUI, even though it lies beyond
        // imageWidth.
        if (mouseX >= guiLeft + imageWidth && mouseX < guiLeft + imageWidth + 24
                && mouseY >= guiTop && mouseY < guiTop
                + MultiplicationScreen.panelHeight(menu,
                        menu.standardUpgradePanelHeight())) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Checks run in order and the first match returns: the shared tooltip, the creative slot,
        // the upgrade cells, the task area, the two upgrade slots, and finally the default.
        if (MultiplicationScreen.tooltip(graphics, font, hoveredSlot, menu.getCarried(),
                mouseX, mouseY, this::getTooltipFromContainerItem)) {
            return;
        }
        if (hoveredSlot == menu.creativeSlot() && hoveredSlot.isActive()
                && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
            }
            // Shows the creative upgrade's name with a count of 1 or 0 out of a maximum of 1.
            lines.add(Component.translatable("gui.ae2mm.factory.upgrade_limit",
                    Component.translatable("item.mekanism_extras.upgrade_creative"),
                    hoveredSlot.hasItem() ? 1 : 0, 1));
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        if (menu.upgradePage() && menu.getCarried().isEmpty()) {
            int cell = upgradeCell(mouseX, mouseY);
            if (cell >= 0) {
                var stack = upgradeIcon(FactoryStructure.Upgrade.values()[cell]);
                if (!stack.isEmpty()) {
                    graphics.renderTooltip(font, stack, mouseX, mouseY);
                }
                return;
            }
        }
        // Task area, 160×34 at (8,61) on the status page. It lists the active and queued counts,
        // every task output, and the illegal-pattern count in red.
        if (!menu.upgradePage() && isHovering(8, 61, 160, 34, mouseX, mouseY)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.translatable("gui.ae2mm.factory.task_counts",
                    menu.activeTasks(), menu.queuedTasks()));
            for (var stack : menu.taskDisplay()) {
                lines.add(Component.literal(stack.what().getDisplayName().getString()
                        + " ×" + stack.amount()));
            }
            if (menu.illegalPatterns() > 0) {
                lines.add(Component.translatable(
                        "gui.ae2mm.factory.illegal_pattern",
                        menu.illegalPatterns()).withStyle(ChatFormatting.RED));
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        // Slots 0 and 1 show each available card kind with its combined count and limit. This
        // appears even while carrying a stack, but the item's own tooltip is shown only with an
        // empty cursor.
        if (hoveredSlot != null && hoveredSlot.index >= 0
                && hoveredSlot.index < 2) {
            List<Component> lines = new ArrayList<>();
            if (hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.factory.available_upgrades"));
            lines.add(Component.translatable("gui.ae2mm.factory.merged_upgrades")
                    .withStyle(ChatFormatting.GRAY));
            for (var kind : FactoryUpgradeCards.Kind.values()) {
                if (FactoryUpgradeCards.available(kind)) {
                    lines.add(Component.translatable("gui.ae2mm.factory.upgrade_limit",
                            kind.label(), menu.combinedCount(kind),
                            kind.limit()).withStyle(ChatFormatting.GRAY));
                }
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Updating before super.render lets this frame's widgets reflect the latest synced state.
        // The tooltip is drawn last so it sits on top.
        updateButtons();
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void updateButtons() {
        boolean upgradePage = menu.upgradePage();
        // Every button is disabled while a stack is carried. Action buttons show only on the
        // status page, and upgrade buttons only on the upgrade page.
        boolean canInteract = menu.getCarried().isEmpty();
        actionButtons.forEach(button -> {
            button.visible = !upgradePage;
            button.active = !upgradePage && canInteract;
        });
        upgradeButtons.forEach(button -> button.visible = upgradePage);
        // The fixed indices 0–2 assume init has already added the three upgrade buttons.
        upgradeButtons.get(0).active = upgradePage && canInteract
                && menu.canInstallUpgrades();
        upgradeButtons.get(1).active = upgradePage && canInteract
                && menu.selectedUpgrades() != 0 && ResearchJeiBridge.available();
        upgradeButtons.get(2).active = upgradePage && canInteract
                && menu.canOrderUpgrades();
        // Busy takes precedence over failed when both flags are set.
        var orderState = menu.upgradeOrderBusy() ? 1
                : menu.upgradeOrderFailed() ? 2 : 0;
        // The tooltip is rebuilt only when the state changes. For example, busy gives the order
        // hint plus the cancel hint on a new line.
        if (orderTooltipState != orderState) {    //懒刷新
            orderTooltipState = orderState;
            var hint = Component.translatable(
                    "gui.ae2mm.factory.upgrades.order_hint");
            if (orderState != 0) {
                hint.append("\n").append(Component.translatable(orderState == 1
                        ? "gui.ae2mm.factory.upgrades.cancel_hint"
                        : "gui.ae2mm.factory.upgrades.order_failed"));
            }
            upgradeButtons.get(2).setTooltip(Tooltip.create(hint));
        }
    }
}
