/*
 * Lets the player turn the structure preview by dragging with the left or right mouse button
 * inside a fixed area. It claims those presses so JEI does not act on them. It then turns each
 * drag delta into yaw and pitch changes on the FactoryPreviewRotation it was given, the type
 * FactoryPreviewWidget draws from.
 */
package com.zendetor.integration.jei;

import com.mojang.blaze3d.platform.InputConstants;

import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;

import net.minecraft.client.gui.navigation.ScreenRectangle;

final class FactoryPreviewInputHandler implements IJeiInputHandler {
    private static final float SENSITIVITY = 0.7f;

    private final FactoryPreviewRotation rotation;
    private final ScreenRectangle area;

    FactoryPreviewInputHandler(FactoryPreviewRotation rotation, int x, int y, int width, int height) {
        this.rotation = rotation;
        this.area = new ScreenRectangle(x, y, width, height);
    }

    @Override
    public ScreenRectangle getArea() {
        return area;
    }

    @Override
    public boolean handleInput(double mouseX, double mouseY, IJeiUserInput input) {
        InputConstants.Key key = input.getKey();
        // Claims left and right mouse presses inside the preview.
        return contains(mouseX, mouseY)
            && key.getType() == InputConstants.Type.MOUSE
            && key.getValue() >= 0
            && key.getValue() <= 1;
    }

    @Override
    public boolean handleMouseDragged(double mouseX, double mouseY, InputConstants.Key button, double dragX, double dragY) {
        if (!contains(mouseX, mouseY)
            || button.getType() != InputConstants.Type.MOUSE
            || button.getValue() < 0
            || button.getValue() > 1) {
            return false;
        }
        rotation.yaw += (float) dragX * SENSITIVITY;
        // Yaw grows without limit, while pitch is clamped to ±70 degrees; each pixel of drag turns
        // 0.7 degrees.
        rotation.pitch = Math.max(-70f, Math.min(70f, rotation.pitch + (float) dragY * SENSITIVITY));
        return true;
    }

    private boolean contains(double mouseX, double mouseY) {
        // Tests coordinates against the area's width and height only, not its x and y, so they are
        // taken as relative to the area's origin.
        return mouseX >= 0 && mouseX < area.width() && mouseY >= 0 && mouseY < area.height();
    }
}
