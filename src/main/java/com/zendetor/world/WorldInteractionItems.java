/*
 * Fixes the slot layout of the world interaction machine's 16-slot inventory: inputs start at 0,
 * outputs at 9 and upgrades at 12, giving 9 input, 3 output and 4 upgrade slots. speedSteps
 * converts an upgrade stack into a speed step count.
 */
package com.zendetor.world;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class WorldInteractionItems {
    public static final String ID = "ae_world_interaction_machine";
    public static final int INPUT = 0;
    public static final int OUTPUT = 9;
    public static final int UPGRADE = 12;
    public static final int SIZE = 16;

    private static final ResourceLocation SPEED =
            ResourceLocation.parse("ae2:speed_card");
    private static final ResourceLocation OVERCLOCK =
            ResourceLocation.parse("ae2cs:overload_card");

    private WorldInteractionItems() {}

    public static int speedSteps(ItemStack stack) {
        if (stack.isEmpty())
            return 0;
        ResourceLocation id = BuiltInRegistries.ITEM
                .getKey(stack.getItem());
        // Matches by registry id, so the speed card gives 1, the overload card gives 2 and any
        // other item, including an empty stack, gives 0.
        return SPEED.equals(id) ? 1 : OVERCLOCK.equals(id) ? 2 : 0;
    }
}
