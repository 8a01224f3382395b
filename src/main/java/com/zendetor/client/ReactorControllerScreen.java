/*
 * Draws the reactor controller screen. The top 119 rows come from a texture, with a progress mask
 * over them; a player inventory panel is filled in below, and a one-slot upgrade panel sits on the
 * right. Labels and tooltips read numeric state from the menu (formed flag, processing state,
 * action status, task list) and map each code to a translation key and a colour. Three action
 * buttons send inventory button clicks with ids 201 to 203. The side panel's size comes from
 * MultiplicationScreen.panelHeight, and hasClickedOutside reuses the same bounds so the drawn area
 * and the clickable area match.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;

import com.zendetor.ReactorControllerMenu;
import com.zendetor.ReactorUpgradeCards;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.fml.ModList;

public final class ReactorControllerScreen extends AbstractContainerScreen<ReactorControllerMenu> {
    /**
     * Public rectangle spanning x 24 to 64 and y 27 to 55 (24 + 40, 27 + 28); nothing in this
     * class reads it.
     */
    public static final int RECIPE_AREA_X = 24;
    public static final int RECIPE_AREA_Y = 27;
    public static final int RECIPE_AREA_WIDTH = 40;
    public static final int RECIPE_AREA_HEIGHT = 28;
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("ae2mm", "textures/gui/ae_factory_controller_gui.png");
    /**
     * The sheet is treated as 256 by 256 when blitting, so each source pixel maps to one texel.
     */
    private static final int TEXTURE_SIZE = 256;
    /**
     * Colours are ARGB with full alpha in the top byte.
     */
    private static final int BORDER = 0xFF747783;
    private static final int PANEL = 0xFFD8DAE2;
    private static final int TEXT = 0xFF343344;
    private static final int MUTED = 0xFF666776;
    private static final int GOOD = 0xFF28693B;
    private static final int BAD = 0xFFA12828;
    private static final int BUTTON_Y = 99;
    private static final int BUTTON_WIDTH = 46;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Indexed like the labels array in init; the offsets are 52 pixels apart, so 46-pixel buttons
     * leave a 6-pixel gap between them.
     */
    private static final int[] BUTTON_X = {13, 65, 117};
    /**
     * Left edge of the right-hand column that shows parallel, duration and AE status.
     */
    private static final int INFO_X = 94;

    /**
     * Created on the first background draw and reused for later frames.
     */
    private FactoryProgressMask progressMask;

    public ReactorControllerScreen(ReactorControllerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The top 119 rows are textured and the remaining 85 rows are drawn by drawInventoryPanel.
        imageWidth = 176;
        imageHeight = 204;
    }

    /**
     * True only while the cursor holds nothing, which is the same rule that gates the action
     * buttons.
     */
    public boolean isRecipeAreaAvailable() {
        return menu.getCarried().isEmpty();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Only the 176 by 119 top region of the texture is used; everything below it is drawn with
        // fills.
        graphics.blit(TEXTURE, leftPos, topPos, imageWidth, 119, 0, 0, 176, 119, TEXTURE_SIZE, TEXTURE_SIZE);
        if (progressMask == null) {
            progressMask = new FactoryProgressMask(TEXTURE);
        }
        // Progress arrives in thousandths, so 500 becomes 0.5. While working (state 1), a fraction
        // of a tick is added to smooth the bar between updates: with duration 200 and partialTick
        // 0.5 it adds 0.0025. The durationTicks > 0 check keeps this from dividing by zero.
        float progress = menu.progress() / 1000.0F;
        if (menu.processingState() == 1 && menu.durationTicks() > 0) {
            progress += partialTick / menu.durationTicks();
        }
        progressMask.draw(graphics, leftPos, topPos, progress);
        drawInventoryPanel(graphics);
        drawUpgradePanel(graphics);
    }

    private void drawInventoryPanel(GuiGraphics graphics) {
        int y = topPos + 119;
        // Three nested fills give a 1-pixel border, a 1-pixel light highlight and then the panel
        // body, inset 2 pixels.
        graphics.fill(leftPos, y, leftPos + imageWidth, topPos + imageHeight, BORDER);
        graphics.fill(leftPos + 1, y + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, 0xFFF7F7FA);
        graphics.fill(leftPos + 2, y + 2, leftPos + imageWidth - 2, topPos + imageHeight - 2, PANEL);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Three rows of nine slots at an 18-pixel pitch, starting at (8, 126). Each frame
                // is drawn one pixel up and left of the item position.
                Icon.SLOT_BACKGROUND.getBlitter().dest(leftPos + 8 + column * 18 - 1, topPos + 126 + row * 18 - 1)
                        .blit(graphics);
            }
        }
        for (int column = 0; column < 9; column++) {
            // The hotbar row sits at y 184, 4 pixels below the last main row, which ends at 126 +
            // 3 * 18 = 180.
            Icon.SLOT_BACKGROUND.getBlitter().dest(leftPos + 8 + column * 18 - 1, topPos + 184 - 1).blit(graphics);
        }
    }

    private void drawUpgradePanel(GuiGraphics graphics) {
        int x = leftPos + imageWidth;
        int width = 24;
        // Same panelHeight call and argument (26) as in hasClickedOutside; if either one changes,
        // clicks in part of the panel will count as outside.
        int height = MultiplicationScreen.panelHeight(menu, 2 * 13);
        graphics.fill(x, topPos, x + width, topPos + height, BORDER);
        graphics.fill(x + 1, topPos + 1, x + width - 1, topPos + height - 1, 0xFFFFFFFF);
        graphics.fill(x + 2, topPos + 2, x + width - 2, topPos + height - 2, PANEL);
        // Only menu slot 0 is drawn here, and the tooltip code also treats index 0 as the upgrade
        // slot.
        for (int slot = 0; slot < 1; slot++) {
            int slotX = leftPos + 180;
            int slotY = topPos + 8 + slot * 18;
            Icon.SLOT_BACKGROUND.getBlitter().dest(slotX - 1, slotY - 1).blit(graphics);
            // An empty slot shows the upgrade placeholder icon.
            if (!menu.getSlot(slot).hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter().dest(slotX, slotY).blit(graphics);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centred on x 44 at y 10; green when formed, red otherwise.
        centered(graphics, Component.translatable("gui.ae2mm.factory.structure_short",
                Component.translatable(menu.isFormed() ? "gui.ae2mm.factory.formed" : "gui.ae2mm.factory.unformed")),
                44, 10, menu.isFormed() ? GOOD : BAD);
        if (menu.isFormed()) {
            // The value is passed with a leading space. The unformed branch passes an empty
            // string, so the label appears with no number.
            graphics.drawString(font, Component.translatable("gui.ae2mm.factory.parallel", " " + menu.parallel()),
                    INFO_X, 10, TEXT, false);
            graphics.drawString(font, Component.translatable("gui.ae2mm.factory.duration", " " + menu.durationTicks()),
                    INFO_X, 27, TEXT, false);
        } else {
            graphics.drawString(font, Component.translatable("gui.ae2mm.factory.parallel", ""), INFO_X, 10, TEXT, false);
            graphics.drawString(font, Component.translatable("gui.ae2mm.factory.duration", ""), INFO_X, 27, TEXT, false);
        }
        graphics.drawString(font, Component.translatable("gui.ae2mm.factory.ae_status",
                        Component.translatable(menu.isAeConnected() ? "gui.ae2mm.factory.connected"
                                : "gui.ae2mm.factory.disconnected")),
                INFO_X, 44, menu.isAeConnected() ? GOOD : MUTED, false);
        drawTaskText(graphics);
        var action = statusText();
        // The line at y 88 is shared with drawTaskText's warnings. It is skipped while illegal
        // patterns exist, and the chemical warning only shows when actionStatus is 0, where
        // statusText is empty. So at most one message lands on that line.
        if (menu.illegalPatterns() == 0 && !action.getString().isEmpty()) {
            centered(graphics, action, 88, 88, statusColor());
        }
    }

    private void drawTaskText(GuiGraphics graphics) {
        // Processing codes 1 to 7 map to key suffixes. Any other value shows "collecting" while
        // tasks are queued, and "idle" otherwise.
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
        graphics.drawString(font, font.plainSubstrByWidth(Component.translatable("gui.ae2mm.factory." + stateKey).getString(), 155),
                10, 64, TEXT, false);
        // Outputs are joined with a full-width comma into one line, such as "Iron Ingot ×4，Gold
        // Ingot ×2", and cut to 155 pixels; the full list appears in the hover tooltip.
        String outputs = menu.taskDisplay().stream()
                .map(stack -> stack.what().getDisplayName().getString() + " ×" + stack.amount())
                .collect(Collectors.joining("，"));
        graphics.drawString(font, font.plainSubstrByWidth(outputs, 155), 10, 76, TEXT, false);
        // An illegal-pattern warning takes precedence over the chemical pause notice.
        if (menu.illegalPatterns() > 0) {
            centeredTask(graphics, Component.translatable("gui.ae2mm.factory.illegal_pattern", menu.illegalPatterns()), BAD);
        } else if (menu.chemicalPaused() > 0 && menu.actionStatus() == 0) {
            centeredTask(graphics, Component.translatable("gui.ae2mm.factory.waiting_chemical"), MUTED);
        }
    }

    private void centeredTask(GuiGraphics graphics, Component component, int color) {
        // The text is cut to 155 pixels first, then centred on x 88, half of the 176-pixel width.
        String text = font.plainSubstrByWidth(component.getString(), 155);
        graphics.drawString(font, text, 88 - font.width(text) / 2, 88, color, false);
    }

    private Component statusText() {
        // Amounts are clamped for display: not_enough and conflict show at least 1, and
        // dismantle_done shows at least 0. Unknown codes give an empty component, which
        // renderLabels skips.
        return switch (menu.actionStatus()) {
            case 1 -> Component.translatable("gui.ae2mm.factory.not_enough", Math.max(1, menu.actionAmount()));
            case 2 -> Component.translatable("gui.ae2mm.factory.conflict", Math.max(1, menu.actionAmount()));
            case 3 -> Component.translatable("gui.ae2mm.factory.place_done");
            case 4 -> Component.translatable("gui.ae2mm.factory.dismantle_done", Math.max(0, menu.actionAmount()));
            case 5 -> Component.translatable("gui.ae2mm.factory.already_formed");
            case 6 -> Component.translatable("gui.ae2mm.factory.return_full");
            case 7 -> Component.translatable("gui.ae2mm.factory.dismantle_unformed");
            case 8 -> Component.translatable("gui.ae2mm.factory.dismantle_progress", menu.dismantleClicks());
            case 9 -> Component.translatable("gui.ae2mm.factory.place_failed");
            case 10 -> Component.translatable("gui.ae2mm.reactor.tank_not_empty");
            case 11 -> Component.translatable("gui.ae2mm.reactor.container_not_empty");
            default -> Component.empty();
        };
    }

    private int statusColor() {
        return switch (menu.actionStatus()) {
            // Codes 1, 2, 6 and 9 show in red, 3 and 4 in green, and every other code, including
            // 5, 7, 8, 10 and 11, in the normal text colour.
            case 1, 2, 6, 9 -> BAD;
            case 3, 4 -> GOOD;
            default -> TEXT;
        };
    }

    private void centered(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Integer halving: text 51 pixels wide centred on 88 starts at x 63.
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /**
     * Holds the buttons from the latest init call so render can toggle them.
     */
    private final List<AE2Button> actionButtons = new ArrayList<>();

    @Override
    protected void init() {
        super.init();
        // init can run again on the same screen, for example on resize, so old entries are dropped
        // before the new buttons are added.
        actionButtons.clear();
        // Index i pairs each label with BUTTON_X[i] and action id 201 + i: project is 201, place
        // is 202, dismantle is 203.
        String[] labels = {"project", "place", "dismantle"};
        for (int i = 0; i < labels.length; i++) {
            // Button ids 201..203 are handled by the menu's button click handler
            int action = 201 + i;
            AE2Button button = new AE2Button(leftPos + BUTTON_X[i], topPos + BUTTON_Y,
                    BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("gui.ae2mm.factory." + labels[i]),
                    b -> {
                        // Checks the empty cursor again at click time and sends only when the
                        // client and its game mode exist. The container id tells the server which
                        // open menu the click is for.
                        if (menu.getCarried().isEmpty() && minecraft != null && minecraft.gameMode != null) {
                            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
                        }
                    });
            // addRenderableWidget returns the same button, so the list and the screen hold the
            // same instances.
            actionButtons.add(addRenderableWidget(button));
        }
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        // Points in the 24-pixel-wide side panel, from the top down to panelHeight, count as
        // inside the window; otherwise they would be treated as clicks outside.
        if (mouseX >= left + imageWidth && mouseX < left + imageWidth + 24 &&
                mouseY >= top && mouseY < top + MultiplicationScreen.panelHeight(menu, 2 * 13)) {
            return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, left, top, button);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // MultiplicationScreen.tooltip returns true when it has drawn a tooltip, and then nothing
        // else is drawn.
        if (MultiplicationScreen.tooltip(graphics, font, hoveredSlot, menu.getCarried(),
                mouseX, mouseY, item -> getTooltipFromContainerItem(item))) {
            return;
        }
        // This GUI-relative box, 160 by 34 from (8, 61), covers the task lines at y 64, 76 and 88.
        // It shows the counts and the full output list without truncation.
        if (isHovering(8, 61, 160, 34, mouseX, mouseY)) {
            List<Component> taskLines = new ArrayList<>();
            taskLines.add(Component.translatable("gui.ae2mm.factory.task_counts",
                    menu.activeTasks(), menu.queuedTasks()));
            for (var stack : menu.taskDisplay()) {
                taskLines.add(Component.literal(stack.what().getDisplayName().getString() + " ×" + stack.amount()));
            }
            if (menu.illegalPatterns() > 0) {
                taskLines.add(Component.translatable("gui.ae2mm.factory.illegal_pattern",
                        menu.illegalPatterns()).withStyle(ChatFormatting.RED));
            }
            graphics.renderComponentTooltip(font, taskLines, mouseX, mouseY);
            return;
        }
        if (hoveredSlot != null && hoveredSlot.index >= 0 && hoveredSlot.index < 1) {
            List<Component> lines = new ArrayList<>();
            // The item's own tooltip is shown only when the slot holds an item and the cursor is
            // empty, followed by a blank separator line.
            if (hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.factory.available_upgrades"));
            for (ReactorUpgradeCards.Kind kind : ReactorUpgradeCards.Kind.values()) {
                // A switch expression over an enum with no default must cover every constant, so
                // adding a Kind will not compile until it gets a mod id. A kind is listed only
                // when its mod is loaded.
                String requiredMod = switch (kind) {
                    case AE_SPEED -> "ae2";
                    case OVERLOAD -> "ae2cs";
                };
                if (ModList.get().isLoaded(requiredMod)) {
                    lines.add(Component.translatable("gui.ae2mm.reactor.upgrade_limit",
                                    kind.label(), kind.limit())
                            .withStyle(ChatFormatting.GRAY));
                }
            }
            graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        // Anything else gets the standard container tooltip.
        super.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Buttons are refreshed every frame, before drawing, so they grey out as soon as an item
        // is picked up.
        actionButtons.forEach(button -> button.active = menu.getCarried().isEmpty());
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so they appear above the widgets.
        renderTooltip(graphics, mouseX, mouseY);
    }
}
