/*
 * Computes the travel fraction and scale of a ritual display, either as a looping preview or
 * driven by a real ritual's start and end times. `at` cycles through rise, hold, return and a
 * hidden pause of 75 time units in total. `work` rises from the start time, holds, and after the
 * end time fades over the same return span. `center` uses travel to interpolate between a surface
 * point and a centre, and `visible` hides the display once its scale is near zero.
 */
package com.zendetor.structure;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Travel and scale of the mystic ritual display over time.
 */
public record MysticRitualAnimation(float travel, float scale) {
    private static final int RISE = 10, HOLD = 40, RETURN = 20, HIDDEN = 5;

    public static boolean available() {
        return ModList.get().isLoaded("occultism") && ModList.get().isLoaded("modonomicon");
    }

    public boolean visible() {
        return scale > 0.0001F;
    }

    public Vec3 center(Vec3 surface, Vec3 center) {
        return surface.lerp(center, travel);
    }

    public static MysticRitualAnimation at(double time, float corner) {
        // Negative times clamp to 0, then the modulus loops the cycle; e.g. time 83 maps to t 8,
        // which is still in the rise.
        double t = Math.max(0, time) % (RISE + HOLD + RETURN + HIDDEN);
        if (t < RISE) {
            float p = smooth((float) (t / RISE));
            // Scale grows from the corner size to full size as travel goes from 0 to 1.
            return new MysticRitualAnimation(p, Mth.lerp(p, corner, 1));
        }
        if (t < RISE + HOLD) return new MysticRitualAnimation(1, 1);
        if (t < RISE + HOLD + RETURN) {
            float p = smooth((float) ((t - RISE - HOLD) / RETURN));
            return new MysticRitualAnimation(1 - p, 1 - p);
        }
        return new MysticRitualAnimation(0, 0);
    }

    public static MysticRitualAnimation work(
            double time, ResourceLocation ritual, long start, long end, float corner) {
        if (ritual == null || (end != 0 && time >= end + RETURN))
            return new MysticRitualAnimation(0, 0);
        if (end != 0 && time >= end) {
            // Evaluates the rising curve at the end time (end passed as 0 so it takes the rise
            // branch) and multiplies it by a fade; e.g. 10 units after the end, the fade is 1 -
            // smooth(0.5) = 0.5.
            float atEnd = 1 - smooth((float) ((time - end) / RETURN));
            MysticRitualAnimation e = work(end, ritual, start, 0, corner);
            return new MysticRitualAnimation(atEnd * e.travel, atEnd * e.scale);
        }
        float p = smooth((float) Math.clamp((time - start) / RISE, 0, 1));
        return new MysticRitualAnimation(p, Mth.lerp(p, corner, 1));
    }

    private static float smooth(float p) {
        // Smoothstep: 0 and 1 at the ends with zero slope there, e.g. smooth(0.25) = 0.15625.
        return p * p * (3 - 2 * p);
    }
}
