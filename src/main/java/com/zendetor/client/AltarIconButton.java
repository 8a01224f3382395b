/*
 * A 16x16 button that pulls its label and tooltip from a supplier every frame, and draws itself
 * according to a selected flag and its own press state. mouseClicked sets the press flag, which
 * stays set until releasePress clears it, so the pressed frame persists until then. An optional AE
 * icon is drawn on top of the project icon and frame.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

final class AltarIconButton extends Button {
    private final Supplier<Icon> aeIcon;
    private final GuiIconSprites projectIcon;
    private final BooleanSupplier selected;
    private final Supplier<Component> description;
    /**
     * Starts null, so the first render always applies the description; after that, setMessage and
     * setTooltip run only when equals reports a change.
     */
    private Component lastDescription;
    private boolean pressed;

    AltarIconButton(int x,
                    int y,
                    Supplier<Component> description,
                    OnPress onPress,
                    BooleanSupplier selected,
                    Supplier<Icon> aeIcon,
                    GuiIconSprites projectIcon) {
        // The label is read once here; renderWidget picks up any later change.
        super(x, y, 16, 16, description.get(), onPress, DEFAULT_NARRATION);
        this.description = description;
        this.selected = selected;
        this.aeIcon = aeIcon;
        this.projectIcon = projectIcon;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var currentDescription = this.description.get();
        if (!currentDescription.equals(this.lastDescription)) {
            this.lastDescription = currentDescription;
            this.setMessage(currentDescription);
            this.setTooltip(Tooltip.create(currentDescription));
        }

        // Idle buttons show the bare project icon; pressed or selected ones get a frame with the icon centered.
        var background = pressed && active
                ? GuiIconSprites.BUTTON_PRESSED
                : selected.getAsBoolean() ? GuiIconSprites.BUTTON_ON : GuiIconSprites.BUTTON_OFF;
        // The pressed frame needs active as well as pressed, so an inactive button still marked
        // pressed draws the on or off frame instead.
        if (projectIcon != null && !pressed && !selected.getAsBoolean()) {
            projectIcon.draw(graphics, getX(), getY());
        } else {
            background.draw(graphics, getX(), getY());
            if (projectIcon != null) {
                projectIcon.drawCenter(graphics, getX(), getY());
            }
        }
        if (aeIcon != null) {
            // Drawn last, at the button's top-left, over the frame and the project icon.
            aeIcon.get().getBlitter().dest(getX(), getY()).blit(graphics);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean clicked = super.mouseClicked(mouseX, mouseY, button);
        // Every click overwrites the flag, so a click that misses or lands on an inactive button
        // clears it.
        pressed = clicked;
        return clicked;
    }

    /**
     * Returns whether a press was pending and clears it, so a second call returns false.
     */
    boolean releasePress() {
        boolean wasPressed = pressed;
        pressed = false;
        return wasPressed;
    }
}
