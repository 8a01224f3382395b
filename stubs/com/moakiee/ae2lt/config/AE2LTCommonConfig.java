// Stand-in for AE2 Lightning Tech's common config: the values the add-on reads, as plain settable fields.
package com.moakiee.ae2lt.config;

public class AE2LTCommonConfig {
    public static boolean easterEggEnabled = true;
    public static String easterEggItem = "minecraft:nether_star";
    public static int easterEggWeight = 1;
    public static long overloadFactoryEnergyCapacity = 16_000_000L;

    public static boolean easterEggEnabled() {
        return easterEggEnabled;
    }

    public static String easterEggItem() {
        return easterEggItem;
    }

    public static int easterEggWeight() {
        return easterEggWeight;
    }

    public static long overloadFactoryEnergyCapacity() {
        return overloadFactoryEnergyCapacity;
    }
}
