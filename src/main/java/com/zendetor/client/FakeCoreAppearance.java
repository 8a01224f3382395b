/*
 * Shows fake core items on the client as a randomly chosen other item that changes over time,
 * while the real stack is left untouched. Drawing code wraps rendering in inFactorySlot or
 * renderBorrowed, which raise depth counters read by display: borrowed drawing shows the real
 * stack, factory-slot drawing uses the FAST frame that changes every client tick, and other
 * drawing uses NORMAL, which changes every 20 ticks. Both frames are shared by all displayed
 * cores, so cores in the same mode show the same item at once; they are reset on logout or when
 * the local player changes.
 */
package com.zendetor.client;

import com.zendetor.items.FakeCoreItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "ae2mm", value = Dist.CLIENT)
public final class FakeCoreAppearance {
    /**
     * Fixed part of the candidate pool; dyes and inventory items are added per rebuild in
     * candidates.
     */
    private static final List<Item> MINERALS = List.of(
            Items.COAL, Items.RAW_IRON, Items.IRON_INGOT, Items.IRON_NUGGET,
            Items.RAW_COPPER, Items.COPPER_INGOT, Items.RAW_GOLD, Items.GOLD_INGOT,
            Items.GOLD_NUGGET, Items.REDSTONE, Items.LAPIS_LAZULI, Items.DIAMOND,
            Items.EMERALD, Items.QUARTZ, Items.AMETHYST_SHARD, Items.NETHERITE_SCRAP,
            Items.NETHERITE_INGOT, Items.FLINT, Items.GLOWSTONE_DUST, Items.COAL_ORE,
            Items.DEEPSLATE_COAL_ORE, Items.IRON_ORE, Items.DEEPSLATE_IRON_ORE,
            Items.COPPER_ORE, Items.DEEPSLATE_COPPER_ORE, Items.GOLD_ORE,
            Items.DEEPSLATE_GOLD_ORE, Items.REDSTONE_ORE, Items.DEEPSLATE_REDSTONE_ORE,
            Items.LAPIS_ORE, Items.DEEPSLATE_LAPIS_ORE, Items.DIAMOND_ORE,
            Items.DEEPSLATE_DIAMOND_ORE, Items.EMERALD_ORE, Items.DEEPSLATE_EMERALD_ORE,
            Items.NETHER_GOLD_ORE, Items.NETHER_QUARTZ_ORE, Items.ANCIENT_DEBRIS,
            Items.COAL_BLOCK, Items.RAW_IRON_BLOCK, Items.IRON_BLOCK, Items.RAW_COPPER_BLOCK,
            Items.COPPER_BLOCK, Items.RAW_GOLD_BLOCK, Items.GOLD_BLOCK, Items.REDSTONE_BLOCK,
            Items.LAPIS_BLOCK, Items.DIAMOND_BLOCK, Items.EMERALD_BLOCK, Items.QUARTZ_BLOCK,
            Items.NETHERITE_BLOCK, Items.AMETHYST_BLOCK, Items.BUDDING_AMETHYST,
            Items.SMALL_AMETHYST_BUD, Items.MEDIUM_AMETHYST_BUD, Items.LARGE_AMETHYST_BUD,
            Items.AMETHYST_CLUSTER, Items.GLOWSTONE);
    private static final Random RANDOM = new Random();
    private static final Frame NORMAL = new Frame();
    private static final Frame FAST = new Frame();
    /**
     * Client ticks counted by tick; the step clock for both frames.
     */
    private static long ticks;
    private static int factoryDepth;
    private static int borrowedDepth;
    /**
     * Player whose inventory last fed the frames; a different player clears them in display.
     */
    private static Player owner;

    private FakeCoreAppearance() {
    }

    @SubscribeEvent
    public static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Pre event) {
        ticks++;
    }

    @SubscribeEvent
    public static void logout(
            net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        owner = null;
        NORMAL.clear();
        FAST.clear();
    }

    public static void inFactorySlot(Runnable draw) {
        // A counter rather than a flag so nested calls work, and finally restores it even if draw
        // throws.
        factoryDepth++;
        try {
            draw.run();
        } finally {
            factoryDepth--;
        }
    }

    public static void renderBorrowed(Runnable draw) {
        borrowedDepth++;
        try {
            draw.run();
        } finally {
            borrowedDepth--;
        }
    }

    public static net.minecraft.world.item.ItemStack display(
            net.minecraft.world.item.ItemStack original) {
        // Borrowed drawing wins even inside a factory slot.
        if (borrowedDepth > 0 || !FakeCoreItem.isCore(original)) {
            return original;
        }
        var player = Minecraft.getInstance().player;
        if (owner != player) {
            owner = player;
            NORMAL.clear();
            FAST.clear();
        }
        // Example: at tick 45 NORMAL is on step 2 and keeps its item until tick 60, while FAST is
        // on step 45.
        return (factoryDepth > 0 ? FAST : NORMAL).at(factoryDepth > 0 ? ticks : ticks / 20L, player);
    }

    /**
     * Pool order is minerals, one dye per colour, then inventory stacks of count 1; an inventory
     * stack is skipped when it matches a pool entry in item and components, and cores are excluded
     * so a core never shows as another core.
     */
    static List<net.minecraft.world.item.ItemStack> candidates(Player player) {
        var pool = new ArrayList<net.minecraft.world.item.ItemStack>();
        for (var item : MINERALS) {
            pool.add(new net.minecraft.world.item.ItemStack(item));
        }
        for (var color : DyeColor.values()) {
            pool.add(new net.minecraft.world.item.ItemStack(DyeItem.byColor(color)));
        }
        if (player != null) {
            var inventory = player.getInventory();
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                var stack = inventory.getItem(i);
                if (!stack.isEmpty() && !FakeCoreItem.isCore(stack) &&
                        pool.stream().noneMatch(
                                candidate -> net.minecraft.world.item.ItemStack
                                        .isSameItemSameComponents(candidate, stack))) {
                    pool.add(stack.copyWithCount(1));
                }
            }
        }
        return pool;
    }

    static final class Frame {
        private long step = Long.MIN_VALUE;
        private net.minecraft.world.item.ItemStack shown = net.minecraft.world.item.ItemStack.EMPTY;

        void clear() {
            step = Long.MIN_VALUE;
            shown = net.minecraft.world.item.ItemStack.EMPTY;
        }

        net.minecraft.world.item.ItemStack at(long now, Player player) {
            // A new step or an empty shown stack (first use or after clear) triggers a new pick.
            if (now != step || shown.isEmpty()) {
                var pool = FakeCoreAppearance.candidates(player);
                var previous = shown.getItem();
                // Dropping every candidate with the previous item makes consecutive steps show
                // different items; the mineral list keeps the pool non-empty.
                pool.removeIf(stack -> stack.getItem() == previous);
                shown = pool.get(RANDOM.nextInt(pool.size()));
                step = now;
            }
            // A copy is returned so callers cannot change the cached stack.
            return shown.copy();
        }
    }
}
