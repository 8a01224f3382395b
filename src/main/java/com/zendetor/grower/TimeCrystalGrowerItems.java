/*
 * Recognises one budding block item and reads or writes the integer "stage" stored in its
 * item-side block-state component, leaving stacks of any other item untouched. Stages 0 to 2 count
 * as growable material and stage 3 is the end point. It also turns the two upgrade cards into a
 * speed step count of 1 or 2.
 */
package com.zendetor.grower;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class TimeCrystalGrowerItems {
    public static final String ID = "ae_time_crystal_grower";
    public static final int INPUT = 0;
    public static final int OUTPUT = 1;
    public static final int UPGRADE = 2;
    public static final int SIZE = 6;
    public static final int FINAL_STAGE = 3;
    public static final int BASE_TICKS = 160;
    public static final int STAGE_COST = 64_000;

    private static final ResourceLocation BUDDING = ResourceLocation.parse("justdirethings:time_crystal_budding_block");
    private static final ResourceLocation SPEED = ResourceLocation.parse("ae2:speed_card");
    private static final ResourceLocation OVERCLOCK = ResourceLocation.parse("ae2cs:overload_card");

    private TimeCrystalGrowerItems() {}

    /**
     * Returns null unless the stack is that exact budding item and its block declares an integer
     * "stage" property that can hold FINAL_STAGE. Callers treat null as "not this item".
     */
    private static IntegerProperty stageProperty(ItemStack stack) {
        return !stack.isEmpty()
                && stack.getItem() instanceof BlockItem block
                && BUDDING.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                && block.getBlock().getStateDefinition().getProperty("stage") instanceof IntegerProperty stage
                && stage.getPossibleValues().contains(FINAL_STAGE) ? stage : null;
    }

    public static int stage(ItemStack stack) {
        var property = stageProperty(stack);
        if (property == null) return -1;
        var state = stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        var value = state.get(property);
        // A missing component or missing key means the block's default, counted as 0. A key whose
        // text does not parse makes get return null while the key is present, so it gives -1. For
        // example, "2" gives 2, no entry gives 0, and "x" gives -1.
        return value != null ? value : state.properties().containsKey(property.getName()) ? -1 : 0;
    }

    public static boolean isMaterial(ItemStack stack) {
        int stage = stage(stack);
        // Excludes both the finished stage 3 and the -1 returned for unknown or unparseable
        // stacks.
        return stage >= 0 && stage < FINAL_STAGE;
    }

    public static ItemStack withStage(ItemStack stack, int stage) {
        var property = stageProperty(stack);
        // A stage the property cannot hold gives EMPTY rather than an invalid block state.
        if (property == null || !property.getPossibleValues().contains(stage)) return ItemStack.EMPTY;
        var result = stack.copyWithCount(1);
        // Starts from any existing block-state entries so that only the stage entry is replaced on
        // the single-item copy.
        var state = result.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY);
        result.set(DataComponents.BLOCK_STATE, state.with(property, stage));
        return result;
    }

    public static int speedSteps(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return SPEED.equals(id) ? 1 : OVERCLOCK.equals(id) ? 2 : 0;
    }
}
