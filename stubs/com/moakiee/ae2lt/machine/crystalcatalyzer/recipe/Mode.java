// Stand-in for AE2 Lightning Tech's crystal catalyzer Mode: making dust or crystals, each with its shortest run.
package com.moakiee.ae2lt.machine.crystalcatalyzer.recipe;

public enum Mode {
    DUST(20), CRYSTAL(40);

    private final int minProcessTicks;

    Mode(int minProcessTicks) {
        this.minProcessTicks = minProcessTicks;
    }

    public int getMinProcessTicks() {
        return minProcessTicks;
    }
}
