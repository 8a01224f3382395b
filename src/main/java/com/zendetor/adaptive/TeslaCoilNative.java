/*
 * Reads Tesla Coil values from the ae2lt mod by reflection: mode looks up a TeslaCoilMode value by
 * name through NativeRecipes.staticCall, call invokes a named method on that value, and number
 * checks the result is numeric. available reports whether the mod is loaded and the mode class can
 * be found, which the reflective getters depend on.
 */
package com.zendetor.adaptive;

import appeng.api.config.PowerUnit;
import appeng.api.stacks.AEKey;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class TeslaCoilNative {
    private static final String MODE = "com.moakiee.ae2lt.machine.teslacoil.TeslaCoilMode";
    private static final ResourceLocation DUST =
            ResourceLocation.parse("ae2lt:overload_crystal_dust");
    private static final ResourceLocation MATRIX =
            ResourceLocation.parse("ae2lt:lightning_collapse_matrix");

    private TeslaCoilNative() {
    }

    /**
     * False when the mod list is not set up yet, the mod is not loaded, or the mode class cannot
     * be found; Class.forName also initialises the class when it succeeds.
     */
    public static boolean available() {
        if (ModList.get() == null || !ModList.get().isLoaded("ae2lt"))
            return false;
        try {
            Class.forName(MODE);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Both item checks compare registry ids rather than item instances, so no compile-time link to
     * the mod's item classes is needed; empty stacks are always false.
     */
    public static boolean isDust(ItemStack stack) {
        return !stack.isEmpty() && DUST.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean isMatrix(ItemStack stack) {
        return !stack.isEmpty() && MATRIX.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static int processTicks() {
        return 5;
    }

    /**
     * Dust need is read from the high-voltage mode and the high-voltage need from the extreme
     * mode; the other getters pick the mode from the extreme flag.
     */
    public static int requiredDust() {
        return number(call(mode(false), "requiredDust")).intValue();
    }

    public static long requiredHighVoltage() {
        return number(call(mode(true), "requiredHighVoltage")).longValue();
    }

    public static long totalEnergy(boolean extreme) {
        return number(call(mode(extreme), "totalEnergy")).longValue();
    }

    public static double totalEnergyAE(boolean extreme) {
        return PowerUnit.FE.convertTo(PowerUnit.AE, totalEnergy(extreme));
    }

    public static AEKey outputKey(boolean extreme) {
        return (AEKey) call(mode(extreme), "outputKey");
    }

    private static Object mode(boolean extreme) {
        return NativeRecipes.staticCall(
                MODE, "fromName", extreme ? "extreme_high_voltage" : "high_voltage");
    }

    private static Object call(Object target, String name) {
        // A null mode lookup fails here with NullPointerException before the reflective call is
        // made.
        return NativeRecipes.call(Objects.requireNonNull(target), name);
    }

    private static Number number(Object value) {
        // Any non-Number result, null included, raises IllegalStateException.
        if (value instanceof Number number)
            return number;
        throw new IllegalStateException("AE2LT Tesla Coil returned a non-numeric value");
    }
}
