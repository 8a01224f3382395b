// Stand-in for Minecraft's KeyMapping: a named binding to a key or mouse button, with its held state.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private final String category;
    private boolean isDown;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** Whether a key event (GLFW key code, scan code) is this binding's key. */
    public boolean matches(int keysym, int scancode) {
        // A scancode binding matches any event here; Minecraft's KeyMapping tests the scancode
        // only when the keysym is unknown.
        return type == InputConstants.Type.KEYSYM ? keysym == keyCode : type == InputConstants.Type.SCANCODE && scancode == keyCode;
    }

    public boolean isDown() { return isDown; }

    public void setDown(boolean value) { isDown = value; }
}
