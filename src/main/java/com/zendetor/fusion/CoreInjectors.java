/*
 * Maps crafting injector items in the draconicevolution namespace to tiers 0 to 3, and derives
 * from a stack how many injectors it unlocks and how long a run lasts.
 */
package com.zendetor.fusion;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Draconic Evolution crafting injector tiers; -1 for any other item. */
public final class CoreInjectors {
    public static final int MAX_COUNT = 16;

    private CoreInjectors() {}

    public static int tier(ItemStack stack) {
        if (stack.isEmpty()) return -1;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!id.getNamespace().equals("draconicevolution")) return -1;
        return switch (id.getPath()) {
            case "basic_crafting_injector" -> 0;
            case "wyvern_crafting_injector" -> 1;
            case "awakened_crafting_injector" -> 2;
            case "chaotic_crafting_injector" -> 3;
            default -> -1;
        };
    }

    /**
     * Example: 20 chaotic injectors unlock 16, and a stack of an item that is not an injector
     * unlocks 0.
     */
    public static int unlocked(ItemStack stack) { return tier(stack) < 0 ? 0 : Math.min(MAX_COUNT, stack.getCount()); }
    /**
     * Example: speed 2 and overload 1 give 160 - 40 - 40 = 80 ticks, and large values bottom out
     * at 1.
     */
    public static int duration(int speed, int overload) { return Math.max(1, 160 - 20 * speed - 40 * overload); }
}
