/*
 * Answers which Industrial Foregoing addon mods are loaded and turns addon item ids into machine
 * tier numbers. Base mod ids give tiers 1 and 2 from exact paths. Ids from the two addon
 * namespaces go through tier, which reads one trailing digit.
 */
package com.zendetor.integration;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public final class IndustrialForegoingAddons {
    private static final String BASE = "industrialforegoing";

    public static final String LEGACY = "ifeu";
    public static final String EXTRA = "industrialforegoingextra";

    public static boolean isLoaded() {
        ModList mods = ModList.get();
        // A null mod list counts as nothing loaded.
        return mods != null && (mods.isLoaded(LEGACY) || mods.isLoaded(EXTRA));
    }

    public static boolean machineAddonsLoaded() {
        ModList mods = ModList.get();
        // True with the base mod alone or with either addon mod.
        return mods != null && (mods.isLoaded("industrialforegoing") || isLoaded());
    }

    /** Base IF has tiers 1..2; the addon mods provide tiers 3..6. */
    public static int machineTier(ResourceLocation id, String type) {
        // Outside the base namespace, only addon tiers 3 to 6 are accepted.
        if (!BASE.equals(id.getNamespace())) return tier(id, type, 3);
        String path = id.getPath();
        if (path.equals(type + "_addon_1")) return 1;
        if (path.equals(type + "_addon_2")) return 2;
        return 0;
    }

    /** Returns the tier only for the requested kind, or zero for another IF addon or any malformed ID. */
    public static int tier(ResourceLocation id, String type, int minimum) {
        if (!LEGACY.equals(id.getNamespace()) && !EXTRA.equals(id.getNamespace())) return 0;
        String prefix = type + "_addon_";
        String path = id.getPath();
        // The path must be the prefix plus exactly one character. With type speed,
        // ifeu:speed_addon_4 gives 4, while speed_addon_10 fails the length check and gives 0.
        if (path.length() != prefix.length() + 1 || !path.startsWith(prefix)) return 0;
        // A non-digit character lands outside the range below and so yields 0.
        int tier = path.charAt(prefix.length()) - '0';
        return tier >= minimum && tier <= 6 ? tier : 0;
    }

    private IndustrialForegoingAddons() {
    }
}
