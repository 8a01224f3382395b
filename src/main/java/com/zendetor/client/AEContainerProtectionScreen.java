/*
 * Client screen for a container protection menu, with a threshold text box, an apply button, two
 * toggles and a guide button. On apply, the typed threshold is checked with
 * ProtectionNumbers.parse and sent to the server as a run of inventory button clicks. The toggles
 * send ids 0 and 1 and draw the on state reported by the menu. updateState runs on every tick and
 * frame. It copies the server's threshold into the box when the value first arrives or changes,
 * and enables editing only while the menu allows it.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.AEContainerProtectionMenu;
import com.zendetor.protection.ProtectionNumbers;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public final class AEContainerProtectionScreen extends AbstractContainerScreen<AEContainerProtectionMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_container_protection_gui.png");
    private static final ResourceLocation GUIDE = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "ae_container_protection.md");

    private CenteredBox number;
    private AE2Button apply;
    private AE2Button protection;
    private AE2Button collect;
    private AltarIconButton guide;
    private final List<Button> buttons = new ArrayList<>();
    private boolean pressing;
    private boolean initializedValue;
    private long lastThreshold;

    public AEContainerProtectionScreen(AEContainerProtectionMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 184;
    }

    private Component text(String key) {
        return Component.translatable("gui.ae2mm.container_protection." + key);
    }

    @Override
    protected void init() {
        // On a rebuild such as a resize, the text being typed is kept. Only the first init takes
        // the menu's threshold.
        String draft = number == null ? Long.toString(menu.threshold()) : number.getValue();
        super.init();
        buttons.clear();
        number = new CenteredBox(leftPos + 53, topPos + 41, 70, 16);
        number.setBordered(false);
        number.setMaxLength(20);
        number.setTextColor(0xFF353342);
        number.setTextColorUneditable(0xFF6A6875);
        number.setTextShadow(false);
        // Allows up to 19 digits plus one optional suffix letter, which fits the 20-character
        // limit. For example, "12k" passes and "1.5k" is rejected.
        number.setFilter(value -> value.matches("[0-9]{0,19}[kKmMgGtTeE]?"));
        number.setValue(draft);
        addRenderableWidget(number);
        apply = addRenderableWidget(new AE2Button(leftPos + 8, topPos + 76, 32, 18, text("apply"), b -> apply()));
        protection = addRenderableWidget(new Toggle(leftPos + 61, topPos + 76, 34, text("protect"), 0));
        collect = addRenderableWidget(new Toggle(leftPos + 101, topPos + 76, 24, Component.literal("AE"), 1));
        guide = addRenderableWidget(new AltarIconButton(leftPos - 20, topPos + 4,
                ButtonToolTips.OpenGuide::text,
                b -> {
                    if (minecraft.player != null) {
                        GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, PageAnchor.page(GUIDE));
                    }
                },
                () -> false,
                () -> Icon.HELP,
                null));
        // These buttons receive presses before the container does.
        buttons.addAll(List.of(apply, protection, collect, guide));
        updateState();
    }

    private void send(int action) {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        }
    }

    private void apply() {
        // Nothing is sent unless the menu allows editing and the text parses.
        OptionalLong parsed = ProtectionNumbers.parse(number.getValue());
        if (!menu.canEdit() || parsed.isEmpty()) {
            return;
        }
        // The threshold is transmitted one character at a time as button ids
        send(10);
        // Id 10 opens the sequence and 11 closes it. Digits map to 20-29, and the lowercased
        // suffixes k, m, g, t, e map to 30-34. For example, "12K" sends 10, 21, 22, 30, 11.
        for (char c : number.getValue().toLowerCase(Locale.ROOT).toCharArray()) {
            send(c >= '0' && c <= '9' ? 20 + c - '0' : 30 + "kmgte".indexOf(c));
        }
        send(11);
    }

    private void updateState() {
        // The box is overwritten only on the first received value or when the server's threshold
        // changes, so typing is not reset on every tick.
        if (menu.receivedData() && (!initializedValue || menu.threshold() != lastThreshold)) {
            number.setValue(Long.toString(menu.threshold()));
            lastThreshold = menu.threshold();
            initializedValue = true;
        }
        number.setEditable(menu.canEdit());
        // Apply is enabled only when the current text parses.
        apply.active = menu.canEdit() && ProtectionNumbers.parse(number.getValue()).isPresent();
        protection.active = collect.active = menu.canEdit();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateState();
    }

    @Override
    protected void renderBg(GuiGraphics g, float tick, int mx, int my) {
        g.blit(TEXTURE, leftPos, topPos, 0, 0, 176, 184, 256, 256);
        // A 24 by 24 side panel in the same border, light and face colours holds the guide button.
        g.fill(leftPos - 24, topPos, leftPos, topPos + 24, 0xFF413F54);
        g.fill(leftPos - 23, topPos + 1, leftPos - 1, topPos + 23, 0xFFF2F2F2);
        g.fill(leftPos - 22, topPos + 2, leftPos - 2, topPos + 22, 0xFFCBCCD4);
    }

    /**
     * Left empty so no title or inventory labels are drawn.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float tick) {
        updateState();
        super.render(g, mx, my, tick);
        renderTooltip(g, mx, my);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        for (var child : buttons) {
            if (child.mouseClicked(x, y, button)) {
                pressing = true;
                return true;
            }
        }
        return super.mouseClicked(x, y, button);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        boolean consumed = pressing;
        pressing = false;
        // Only the guide button is asked about a pending release.
        consumed |= guide.releasePress();
        if (consumed) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // While the box has focus it gets keys first, except Escape. The inventory key is
        // swallowed so typing its letter does not close the screen.
        if (key != InputConstants.KEY_ESCAPE && number.isFocused() && number.keyPressed(key, scan, modifiers)) {
            return true;
        }
        if (number.isFocused() && key != InputConstants.KEY_ESCAPE && minecraft.options.keyInventory.matches(key, scan)) {
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        if (x >= left - 24 && x < left && y >= top && y < top + 24) {
            return false;
        }
        return super.hasClickedOutside(x, y, left, top, button);
    }

    /**
     * Action 0 shows the menu's protection state and action 1 its collect state. When that state
     * is on and the button is active, it is drawn with the pressed sprite and blue text.
     */
    private final class Toggle extends AE2Button {
        final int action;

        Toggle(int x, int y, int width, Component label, int action) {
            super(x, y, width, 18, label, b -> send(action));
            this.action = action;
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float tick) {
            if ((action == 0 ? menu.protection() : menu.collect()) && active) {
                RenderSystem.enableBlend();
                RenderSystem.enableDepthTest();
                g.blitSprite(SPRITES.get(true, true), getX(), getY(), getWidth(), getHeight());
                renderButtonText(g, font, 2, 0xFF517497, 0);
            } else {
                super.renderWidget(g, mx, my, tick);
            }
        }
    }

    private final class CenteredBox extends EditBox {
        CenteredBox(int x, int y, int width, int height) {
            super(font, x, y, width, height, text("threshold"));
        }

        /**
         * Half of the spare width, never negative. For example, a width of 70 and text width of 20
         * give 25.
         */
        private int offset() {
            return Math.max(0, (getWidth() - font.width(getValue())) / 2);
        }

        @Override
        public void renderWidget(GuiGraphics g, int mx, int my, float tick) {
            int x = getX();
            int y = getY();
            // The scissor keeps the shifted text inside the box. The position is moved only while
            // drawing and then restored, so the box is still clicked by its original bounds.
            g.enableScissor(x, y, x + getWidth(), y + getHeight());
            setX(x + offset());
            setY(y + 3);
            super.renderWidget(g, mx, my, tick);
            g.disableScissor();
            setX(x);
            setY(y);
        }

        @Override
        public void onClick(double x, double y) {
            // The click x is shifted by the same offset so the cursor lands where the centred text
            // is drawn.
            super.onClick(x - offset(), y);
        }
    }
}
