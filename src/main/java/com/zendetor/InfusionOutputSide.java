package com.zendetor;

import net.minecraft.core.Direction;

/**
 * Every face the infusion pedesta can push results through. The bitmask is persisted in the
 * output settings container data and serialized into the block entity's NBT.
 */
public enum InfusionOutputSide {
    FRONT(0),
    BACK(1),
    LEFT(2),
    RIGHT(3),
    TOP(4),
    BOTTOM(5);

    /** Mask with all six sides set. */
    public static final int ALL_SIDES = 0b111111;

    private final int bitIndex;

    InfusionOutputSide(int bitIndex) {
        this.bitIndex = bitIndex;
    }

    public int mask() {
        // One bit per side: FRONT is 1 and BOTTOM is 32, so all six together make ALL_SIDES, 63.
        return 1 << bitIndex;
    }

    /**
     * Button id inside the menu; sides occupy ids 1-6 in declaration order.
     */
    public int buttonId() {
        return 1 + bitIndex;
    }

    /**
     * Sides are relative to the block's front; TOP and BOTTOM ignore it.
     */
    public Direction worldDirection(Direction front) {
        return switch (this) {
            case FRONT -> front;
            case BACK -> front.getOpposite();
            case LEFT -> front.getCounterClockWise();
            case RIGHT -> front.getClockWise();
            case TOP -> Direction.UP;
            case BOTTOM -> Direction.DOWN;
        };
    }

    /**
     * Returns null for any id outside 1 to 6, including 0.
     */
    public static InfusionOutputSide fromButtonId(int id) {
        for (var side : values()) {
            if (side.buttonId() == id) {
                return side;
            }
        }
        return null;
    }
}
