/*
 * Rotates the reactor preview when the player drags with mouse button 0 or 1 inside a fixed
 * rectangle, writing the change into a shared ReactorPreviewRotation. handleInput claims presses
 * of those buttons inside the area, and handleMouseDragged turns each drag into a yaw and pitch
 * change scaled by SENSITIVITY.
 */
package com.zendetor.integration.jei;

import com.mojang.blaze3d.platform.InputConstants;

import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;

import net.minecraft.client.gui.navigation.ScreenRectangle;

final class ReactorPreviewInputHandler implements IJeiInputHandler {
    private static final float SENSITIVITY = 0.7f;

    private final ReactorPreviewRotation rotation;
    private final ScreenRectangle area;

    ReactorPreviewInputHandler(ReactorPreviewRotation rotation, int x, int y, int width, int height) {
        this.rotation = rotation;
        this.area = new ScreenRectangle(x, y, width, height);
    }

    @Override
    public ScreenRectangle getArea() {
        return area;
    }

    @Override
    public boolean handleInput(double mouseX, double mouseY, IJeiUserInput input) {
        var key = input.getKey();
        return contains(mouseX, mouseY)
                && key.getType() == InputConstants.Type.MOUSE
                && key.getValue() >= 0
                && key.getValue() <= 1;
    }

    @Override
    public boolean handleMouseDragged(double mouseX, double mouseY, InputConstants.Key key, double dragX, double dragY) {
        if (!contains(mouseX, mouseY)
                || key.getType() != InputConstants.Type.MOUSE
                || key.getValue() < 0
                || key.getValue() > 1) {
            return false;
        }
        rotation.yaw += (float) dragX * SENSITIVITY;
        // Pitch is clamped to ±70 and yaw is not bounded. For example, pitch 65 with dragY 10
        // gives 65 + 7 = 72, which is clamped to 70.
        rotation.pitch = Math.max(-70f, Math.min(70f, rotation.pitch + (float) dragY * SENSITIVITY));
        return true;
    }

    private boolean contains(double x, double y) {
        // Compares against zero and the area's size, not its x and y, so the mouse coordinates are
        // treated as relative to the area's top-left corner.
        return x >= 0 && x < area.width() && y >= 0 && y < area.height();
    }
}
