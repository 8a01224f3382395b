// Stand-in for Mojang's InputConstants: GLFW key codes, input types and the keys held down (set by the host).
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_E = 69;
    public static final int MOUSE_BUTTON_LEFT = 0;

    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    /**
     * The window handle is ignored; Minecraft asks GLFW whether the key is pressed in that window.
     */
    public static boolean isKeyDown(long window, int key) { return HELD.contains(key); }

    /** Presses or releases a key, as the window's keyboard would. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    /** A key or mouse button of one input type. */
    public static class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }

        public int getValue() { return value; }
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}
