/*
 * Renders the menu of an immersive tower: a textured upper area with a progress overlay, flat
 * panels below and at both sides, and text read from the menu (structure state, parallel,
 * duration, network status, active task, confirmations). The three action buttons send their array
 * index to the server via handleInventoryButtonClick. render recomputes their labels and enabled
 * flags each frame before the widgets draw. The first four slots get a custom tooltip listing
 * allowed upgrade cards. The two side panels are excluded from outside-click detection so clicks
 * on them count as inside the window.
 */
package com.zendetor.client;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.GenericStack;
import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.definitions.AEItems;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.ImmersiveTowerMenu;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.util.ArrayList;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class ImmersiveTowerScreen extends AbstractContainerScreen<ImmersiveTowerMenu> {
    /**
     * Sampled as a 256x256 sheet in renderBg and also handed to FactoryProgressMask.
     */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.parse("ae2mm:textures/gui/ae_factory_controller_gui.png");
    private static final PageAnchor GUIDE =
            PageAnchor.page(ResourceLocation.parse("ae2mm:ae_immersive_tower.md"));
    /**
     * ARGB colours: INK for neutral text, GOOD and BAD for formed versus unformed; the network
     * line uses GOOD or INK.
     */
    private static final int INK = 0xFF343344;
    private static final int GOOD = 0xFF28693B;
    private static final int BAD = 0xFFA12828;

    /**
     * The array index is also the button id sent to the server: 0 project or hide, 1 place, 2
     * dismantle.
     */
    private final AE2Button[] actions = new AE2Button[3];
    private AltarIconButton guide;
    /**
     * Created lazily on the first renderBg call rather than in init.
     */
    private FactoryProgressMask progress;

    public ImmersiveTowerScreen(
            ImmersiveTowerMenu menu,
            Inventory inventory,
            Component title
    ) {
        super(menu, inventory, title);
        // Must be set before init runs, because leftPos and topPos are centred from these sizes.
        this.imageWidth = 176;
        this.imageHeight = 204;
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < 3; i++) {
            // Effectively final copy of i so the click lambda captures this button's own id.
            var action = i;
            // The default branch covers i == 2, giving the third button the dismantle label.
            var key = switch (i) {
                case 0 -> "project";
                case 1 -> "place";
                default -> "dismantle";
            };
            actions[i] = addRenderableWidget(new AE2Button(
                    leftPos + FactoryControllerScreen.structureButtonX(i),
                    topPos + FactoryControllerScreen.structureButtonY(),
                    FactoryControllerScreen.structureButtonWidth(),
                    FactoryControllerScreen.structureButtonHeight(),
                    Component.translatable("gui.ae2mm.factory." + key),
                    button -> {
                        // Clicks are ignored while a stack is on the cursor, matching the active
                        // flags set in render.
                        if (minecraft.gameMode != null && menu.getCarried().isEmpty()) {
                            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
                        }
                    }
            ));
        }
        // Sits 20 px left of the window, inside the 24x24 panel drawn at leftPos - 24; its pressed
        // state is cleared in mouseReleased.
        guide = addRenderableWidget(new AltarIconButton(
                leftPos - 20,
                topPos + 4,
                () -> ButtonToolTips.OpenGuide.text(),
                button -> {
                    if (minecraft.player != null) {
                        GuidesCommon.openGuide(
                                minecraft.player,
                                GuideItem.GUIDE_ID,
                                GUIDE
                        );
                    }
                },
                () -> false,
                () -> Icon.HELP,
                null
        ));
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int x, int y) {
        // Only the top 119 rows come from the texture; the remaining 204 - 119 = 85 rows are a
        // drawn panel.
        var base = 119;
        g.blit(
                TEXTURE,
                leftPos,
                topPos,
                0.0F,
                0.0F,
                imageWidth,
                base,
                256,
                256
        );
        if (progress == null) {
            progress = new FactoryProgressMask(TEXTURE);
        }
        // The menu value is in thousandths, so 500 becomes a fill fraction of 0.5.
        progress.draw(g, leftPos, topPos, menu.progress() / 1000F);
        panel(g, leftPos, topPos + base, imageWidth, imageHeight - base);
        // Both side panels match the rectangles that hasClickedOutside treats as inside.
        panel(g, leftPos - 24, topPos, 24, 24);
        panel(g, leftPos + imageWidth, topPos + 4, 24, 76);
        for (var i = 0; i < menu.slots.size(); i++) {
            var slot = menu.getSlot(i);
            // The frame is drawn 1 px up and left so it surrounds the 16 px item area.
            Icon.SLOT_BACKGROUND.getBlitter()
                    .dest(leftPos + slot.x - 1, topPos + slot.y - 1)
                    .blit(g);
            // Slots 0 to 3 are the upgrade slots; the placeholder shows only while they are empty,
            // and renderTooltip uses the same index bound.
            if (i < 4 && !slot.hasItem()) {
                Icon.BACKGROUND_UPGRADE.getBlitter()
                        .dest(leftPos + slot.x, topPos + slot.y)
                        .blit(g);
            }
        }
    }

    /**
     * Three nested fills: a 1 px dark border, a 1 px light highlight, then the body inset by 2 px.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF747783);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFFF2F2F2);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFD8DAE2);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int x, int y) {
        var text = Component.translatable(
                "gui.ae2mm.factory.structure_short",
                Component.translatable(menu.formed()
                        ? "gui.ae2mm.factory.formed"
                        : "gui.ae2mm.factory.unformed")
        );
        g.drawString(
                font,
                text,
                44 - font.width(text) / 2,
                10,
                menu.formed() ? GOOD : BAD,
                false
        );
        g.drawString(
                font,
                Component.translatable(
                        "gui.ae2mm.factory.parallel",
                        " " + menu.parallel()
                ),
                94,
                10,
                INK,
                false
        );
        g.drawString(
                font,
                Component.translatable(
                        "gui.ae2mm.factory.duration",
                        " " + menu.duration()
                ),
                94,
                27,
                INK,
                false
        );
        g.drawString(
                font,
                Component.translatable(
                        "gui.ae2mm.factory.ae_status",
                        Component.translatable(menu.connected()
                                ? "gui.ae2mm.factory.connected"
                                : "gui.ae2mm.factory.disconnected")
                ),
                94,
                44,
                menu.connected() ? GOOD : INK,
                false
        );
        var task = menu.task();
        // Task details appear only when the structure is formed and the task names a non-empty
        // recipe.
        if (menu.formed() && task != null && !task.recipe().isEmpty()) {
            g.drawString(
                    font,
                    Component.translatable(
                            "gui.ae2mm.immersive_tower.active_recipe",
                            task.copies()
                    ),
                    10,
                    64,
                    INK,
                    false
            );
            // Joins every output as "name ×amount" with " / "; with no outputs the raw recipe
            // string is shown instead.
            var summary = task.outputs().stream()
                    .map(stack -> outputLine(stack).getString())
                    .collect(Collectors.joining(" / "));
            if (summary.isEmpty()) {
                summary = task.recipe();
            }
            g.drawString(
                    font,
                    font.plainSubstrByWidth(summary, 155),
                    10,
                    76,
                    INK,
                    false
            );
        }
        // Shown only while at least one confirmation is pending, as a count out of 8.
        if (menu.confirmations() > 0) {
            g.drawString(
                    font,
                    menu.confirmations() + "/8",
                    126,
                    87,
                    BAD,
                    false
            );
        }
    }

    @Override
    public void render(GuiGraphics g, int x, int y, float partial) {
        // Button 0 toggles between project and hide depending on whether a projection is active.
        actions[0].setMessage(Component.translatable(
                menu.projecting()
                        ? "gui.ae2mm.mystic_projection.hide"
                        : "gui.ae2mm.factory.project"
        ));
        // Every button is disabled while carrying a stack; place needs an unformed structure and
        // dismantle a formed one, so at most one of them is active.
        actions[0].active = menu.getCarried().isEmpty();
        actions[1].active = actions[0].active && !menu.formed();
        actions[2].active = actions[0].active && menu.formed();
        // Widget state is updated before super.render so the buttons draw with this frame's
        // values; tooltips are drawn last so they sit on top.
        super.render(g, x, y, partial);
        renderTooltip(g, x, y);
    }

    private static Component outputLine(GenericStack stack) {
        // Fluids get an mB suffix and items a bare count, for example "×1000 mB" versus "×16".
        return Component.literal(stack.what().getDisplayName().getString())
                .append(" ×" + stack.amount() + (
                        stack.what() instanceof AEFluidKey ? " mB" : ""
                ));
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int x, int y) {
        // Upgrade-slot hover takes priority and replaces the vanilla tooltip, prepending the
        // item's own tooltip and a blank line when the slot is filled.
        if (menu.getCarried().isEmpty()
                && hoveredSlot != null
                && hoveredSlot.index < 4) {
            var lines = new ArrayList<Component>();
            if (hoveredSlot.hasItem()) {
                lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
                lines.add(Component.empty());
            }
            lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
            // Each card line is added only if that item is registered, so cards from absent
            // registries are not listed; both share a limit of 4.
            if (BuiltInRegistries.ITEM.containsKey(AEItems.SPEED_CARD.id())) {
                lines.add(Component.translatable(
                        "gui.ae2mm.upgrade_limit",
                        Component.translatable("item.ae2.speed_card"),
                        4
                ).withStyle(ChatFormatting.GRAY));
            }
            if (BuiltInRegistries.ITEM.containsKey(
                    ResourceLocation.parse("ae2cs:overload_card")
            )) {
                lines.add(Component.translatable(
                        "gui.ae2mm.upgrade_limit",
                        Component.translatable("gui.ae2mm.overload_card"),
                        4
                ).withStyle(ChatFormatting.GRAY));
            }
            graphics.renderComponentTooltip(font, lines, x, y);
            return;
        }
        var task = menu.task();
        // Recipe tooltip covers the same region as the summary text and uses the same formed,
        // carried and recipe checks.
        if (menu.formed()
                && menu.getCarried().isEmpty()
                && task != null
                && !task.recipe().isEmpty()
                && isHovering(8, 61, 160, 24, x, y)) {
            var lines = new ArrayList<Component>();
            lines.add(Component.translatable(
                    "gui.ae2mm.immersive_tower.active_recipe",
                    task.copies()
            ));
            lines.add(Component.literal(task.recipe()).withStyle(ChatFormatting.GRAY));
            for (var output : task.outputs()) {
                lines.add(outputLine(output));
            }
            graphics.renderComponentTooltip(font, lines, x, y);
            return;
        }
        // Any other hover falls back to the normal slot tooltip.
        super.renderTooltip(graphics, x, y);
    }

    @Override
    public boolean mouseReleased(
            double x,
            double y,
            int button
    ) {
        // If the guide button consumed the release, dragging is cleared and the event stops here.
        if (guide.releasePress()) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    protected boolean hasClickedOutside(
            double x,
            double y,
            int left,
            int top,
            int button
    ) {
        // The rectangles equal the left 24x24 panel and the right 24x76 panel starting 4 px down;
        // returning false means clicks there do not count as outside the window.
        if ((x >= left - 24 && x < left && y >= top && y < top + 24)
                || (x >= left + imageWidth
                && x < left + imageWidth + 24
                && y >= top + 4
                && y < top + 80)) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }
}
