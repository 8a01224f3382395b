/*
 * Recognises upgrade cards from several mods by item or registry id, decides which controller
 * slots may hold them, and turns the cards installed across a formed factory into parallel and
 * duration figures. Slot checks, counting and the creative lookup all walk the controllers found
 * at the structure's controller offsets, so a card in either controller of a formation counts for
 * both. The summed counts go through FactoryUpgradeMath and then, when the processor has paid
 * tiers, through the effective machine tier.
 */
package com.zendetor;

import appeng.core.definitions.AEItems;

import com.zendetor.factory.FactoryMachineTiers;
import com.zendetor.factory.FactoryProcessor;
import com.zendetor.factory.FactoryStructure;
import com.zendetor.factory.FactoryStructures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class FactoryUpgradeCards {
    /**
     * Registry ids for cards from optional mods; several kinds also have older ids that are still
     * recognised alongside the current one.
     */
    private static final ResourceLocation OVERLOAD_CARD = id("ae2cs:overload_card");
    private static final ResourceLocation MEKANISM_SPEED = id("mekanism:upgrade_speed");
    private static final ResourceLocation MEKANISM_SPEED_LEGACY = id("mekanism:speed_upgrade");
    private static final ResourceLocation MEKANISM_STACK = id("mekanism_extras:upgrade_stack");
    private static final ResourceLocation MEKANISM_STACK_LEGACY = id("mekanism:upgrade_stack");
    private static final ResourceLocation MEKANISM_STACK_LEGACY_2 = id("mekanism:stack_upgrade");
    private static final ResourceLocation CREATIVE = id("mekanism_extras:upgrade_creative");
    /**
     * The tick and parallel figures of the first three kinds match the multipliers in
     * FactoryUpgradeMath.calculate, which uses its own literals rather than reading these.
     */
    public enum Kind {
        AE_SPEED(4, "item.ae2.speed_card", 10, 64, 0.5),
        OVERLOAD(4, "gui.ae2mm.overload_card", 20, 256, 1),
        MEKANISM_SPEED(16, "item.mekanism.upgrade_speed", 2, 128, 0.1),
        MEKANISM_STACK(8, "item.mekanism_extras.upgrade_stack", 0, 0, 0);

        private final int limit;
        private final String translationKey;
        private final int ticksReduction;
        private final int parallel;
        private final double secondsReduction;

        Kind(int limit, String translationKey, int ticksReduction, int parallel,
             double secondsReduction) {
            this.limit = limit;
            this.translationKey = translationKey;
            this.ticksReduction = ticksReduction;
            this.parallel = parallel;
            this.secondsReduction = secondsReduction;
        }

        public int limit() {
            return limit;
        }

        public int ticksReduction() {
            return ticksReduction;
        }

        public int parallel() {
            return parallel;
        }

        public double secondsReduction() {
            return secondsReduction;
        }

        public Component label() {
            return Component.translatable(translationKey);
        }

    }
    private FactoryUpgradeCards() { }
    public static boolean creativeAvailable() {
        return registered(CREATIVE);
    }
    public static boolean isCreativeCard(ItemStack stack) {
        return !stack.isEmpty() && CREATIVE.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
    /**
     * A formation shares one creative slot: the upgrade controller reads its own, while any other
     * controller looks at the block entity on the second controller offset. That controller counts
     * only when its chunk is loaded and it reports the same formation, so an unloaded or
     * mismatched partner yields false.
     */
    public static boolean creative(FactoryControllerBlockEntity owner) {
        if (!owner.isFormed()) {
            return false;
        }
        if (owner.isUpgradeController()) {
            return isCreativeCard(owner.getUpgrade(FactoryControllerBlockEntity.CREATIVE_SLOT));
        }
        Level level = owner.getLevel();
        // Index 1 of controllerOffsets is taken as the partner position, so the structure
        // definition must list at least two offsets.
        BlockPos right = owner.formation().position(
                FactoryStructure.definition().controllerOffsets().get(1));
        return level != null
                && level.hasChunkAt(right)
                && level.getBlockEntity(right) instanceof FactoryControllerBlockEntity controller
                && owner.formation().equals(controller.formation())
                && isCreativeCard(controller.getUpgrade(FactoryControllerBlockEntity.CREATIVE_SLOT));
    }
    /**
     * A kind is available when any one of its current or legacy ids is registered.
     */
    public static boolean available(Kind kind) {
        return switch (kind) {
            case AE_SPEED -> BuiltInRegistries.ITEM.containsKey(AEItems.SPEED_CARD.id());
            case OVERLOAD -> BuiltInRegistries.ITEM.containsKey(OVERLOAD_CARD);
            case MEKANISM_SPEED -> registered(MEKANISM_SPEED, MEKANISM_SPEED_LEGACY);
            case MEKANISM_STACK -> registered(MEKANISM_STACK, MEKANISM_STACK_LEGACY, MEKANISM_STACK_LEGACY_2);
        };
    }

    private static boolean registered(ResourceLocation... ids) {
        for (ResourceLocation id : ids) {
            if (BuiltInRegistries.ITEM.containsKey(id)) {
                return true;
            }
        }
        return false;
    }
    /**
     * AE speed cards are matched by item and the rest by registry id; empty stacks and
     * unrecognised items give null, which callers treat as not an upgrade.
     */
    public static Kind type(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        if (stack.is(AEItems.SPEED_CARD.asItem())) {
            return Kind.AE_SPEED;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (OVERLOAD_CARD.equals(id)) {
            return Kind.OVERLOAD;
        }
        if (MEKANISM_SPEED.equals(id) || MEKANISM_SPEED_LEGACY.equals(id)) {
            return Kind.MEKANISM_SPEED;
        }
        if (MEKANISM_STACK.equals(id)
                || MEKANISM_STACK_LEGACY.equals(id)
                || MEKANISM_STACK_LEGACY_2.equals(id)) {
            return Kind.MEKANISM_STACK;
        }
        return null;
    }

    /**
     * Slots 0 and 1 take speed or stack cards and CREATIVE_SLOT takes only the creative card; any
     * other index is refused.
     */
    public static boolean canAccept(FactoryControllerBlockEntity owner, int slot, ItemStack stack) {
        if (slot == FactoryControllerBlockEntity.CREATIVE_SLOT) {
            return owner.upgradeSlotEnabled(slot) && isCreativeCard(stack);
        }
        Kind kind = type(stack);
        if (kind == null || slot < 0 || slot >= 2 || !owner.upgradeSlotEnabled(slot)) {
            return false;
        }
        // A non-empty slot only accepts more of the same kind, so an overload card cannot go onto
        // speed cards.
        ItemStack current = owner.getUpgrade(slot);
        if (!current.isEmpty() && type(current) != kind) {
            return false;
        }
        // Each card kind may occupy only one slot across all controllers of the formation
        for (FactoryControllerBlockEntity controller : controllers(owner)) {
            for (int localSlot = 0; localSlot < 2; localSlot++) {
                ItemStack existing = controller.getUpgrade(localSlot);
                if (type(existing) != kind) {
                    continue;
                }
                // The target slot itself is exempt, so a stack can keep growing there. For
                // example, speed cards already in slot 0 of one controller block speed cards from
                // going into slot 1 or into the other controller.
                if ((controller != owner || localSlot != slot) && !existing.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Sums stack sizes, not slots, over slots 0 and 1 of every reachable controller; controllers
     * in unloaded chunks are skipped, so the total can drop while they are unloaded.
     */
    public static int count(FactoryControllerBlockEntity owner, Kind kind) {
        int total = 0;
        for (FactoryControllerBlockEntity controller : controllers(owner)) {
            for (int slot = 0; slot < 2; slot++) {
                ItemStack stack = controller.getUpgrade(slot);
                if (type(stack) == kind) {
                    total += stack.getCount();
                }
            }
        }
        return total;
    }
    public static int parallel(FactoryControllerBlockEntity owner) {
        return metrics(owner).parallel();
    }
    public static int durationTicks(FactoryControllerBlockEntity owner) {
        return metrics(owner).durationTicks();
    }
    /**
     * Two AE speed cards and one overload card give parallel 8 + 128 + 256 = 392 and duration 160
     * - 40 = 120 ticks before any tier adjustment.
     */
    private static FactoryUpgradeMath.Metrics metrics(FactoryControllerBlockEntity owner) {
        FactoryUpgradeMath.Metrics base = FactoryUpgradeMath.calculate(
                count(owner, Kind.AE_SPEED), count(owner, Kind.OVERLOAD),
                count(owner, Kind.MEKANISM_SPEED), count(owner, Kind.MEKANISM_STACK));
        FactoryProcessor processor = owner.processor();
        // Without a processor, or with zero paid tiers, the raw card figures are used unchanged.
        if (processor == null || processor.paidTiers() == 0) {
            return base;
        }
        return FactoryMachineTiers.effective(FactoryStructures.view(owner.getLevel()),
                owner.formation(), processor.paidTiers()).apply(base);
    }
    public static List<FactoryControllerBlockEntity> controllers(
            FactoryControllerBlockEntity owner) {
        // Before the block entity has a level or a formation it stands alone, so counts only see
        // its own slots.
        if (owner.getLevel() == null || owner.formation() == null) {
            return List.of(owner);
        }
        List<FactoryControllerBlockEntity> result = new ArrayList<>(2);
        for (BlockPos offset : FactoryStructure.definition().controllerOffsets()) {
            BlockPos pos = owner.formation().position(offset);
            if (!owner.getLevel().hasChunkAt(pos)
                    || !(owner.getLevel().getBlockEntity(pos) instanceof FactoryControllerBlockEntity controller)) {
                continue;
            }
            // Skips duplicates in case several offsets resolve to the same block entity.
            if (!result.contains(controller)) {
                result.add(controller);
            }
        }
        // Falling back to the owner keeps counting working when no controller is found; otherwise
        // an immutable copy is returned.
        return result.isEmpty() ? List.of(owner) : List.copyOf(result);
    }
    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }

}
