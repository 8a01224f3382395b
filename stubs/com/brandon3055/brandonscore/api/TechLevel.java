// Stand-in for Brandon's Core's TechLevel: the four Draconic tiers with their index.
package com.brandon3055.brandonscore.api;

public enum TechLevel {
    DRACONIUM(0),
    WYVERN(1),
    DRACONIC(2),
    CHAOTIC(3);

    public final int index;

    TechLevel(int index) {
        this.index = index;
    }

    /** Indexes outside 0..3 are clamped to the nearest tier. */
    public static TechLevel byIndex(int index) {
        TechLevel[] values = values();
        return values[Math.max(0, Math.min(values.length - 1, index))];
    }
}
