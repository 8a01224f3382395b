/*
 * Decides which items count as reactor upgrade cards, where they may be placed and how many take
 * effect. A stack counts as a card if it is an AE speed card or an item registered as
 * ae2cs:overload_card. canAccept allows each kind in at most one upgrade slot across all
 * controllers of the owner's formation. count sums that kind's stack sizes over the same
 * controllers, capped at the kind's limit, and metrics feeds both capped counts to
 * ReactorUpgradeMath. controllers resolves the formation's controllers and falls back to the owner
 * alone.
 */
package com.zendetor;

import appeng.core.definitions.AEItems;

import com.zendetor.reactor.ReactorStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ReactorUpgradeCards {
    /**
     * Matched by registry id, so no class from that mod is referenced here.
     */
    private static final ResourceLocation OVERLOAD_CARD = id("ae2cs:overload_card");

    public enum Kind {
        /**
         * ReactorUpgradeMath.calculate repeats these numbers as its own constants and does not
         * read these fields.
         */
        AE_SPEED(4, "item.ae2.speed_card", 10, 64, 0.5D),
        OVERLOAD(4, "gui.ae2mm.overload_card", 20, 256, 1.0D);

        private final int limit;
        private final String translationKey;
        private final int ticksReduction;
        private final int parallel;
        private final double secondsReduction;

        Kind(int limit, String translationKey, int ticksReduction, int parallel, double secondsReduction) {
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

    private ReactorUpgradeCards() {
    }

    /**
     * Returns null for empty stacks and for any other item; callers compare the result with ==.
     */
    public static Kind type(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        if (stack.is(AEItems.SPEED_CARD.asItem())) {
            return Kind.AE_SPEED;
        }
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (OVERLOAD_CARD.equals(id)) {
            return Kind.OVERLOAD;
        }
        return null;
    }

    public static boolean canAccept(
            ReactorControllerBlockEntity owner, int slot, ItemStack stack
    ) {
        var kind = type(stack);
        if (kind == null
                || slot < 0
                || slot >= ReactorControllerBlockEntity.UPGRADE_COUNT) {
            return false;
        }
        var current = owner.getUpgrade(slot);
        // A slot that already holds a different kind cannot take this one, but adding the same
        // kind to it passes this check.
        if (!current.isEmpty() && type(current) != kind) return false;
        for (var controller : controllers(owner)) {
            for (int localSlot = 0; localSlot < ReactorControllerBlockEntity.UPGRADE_COUNT; localSlot++) {
                var existing = controller.getUpgrade(localSlot);
                // Any other slot holding the same kind blocks the insert, across every controller
                // of the formation. The target slot itself is excluded, so topping it up is
                // allowed. For example, a speed card in controller A slot 0 blocks one in
                // controller B slot 2, but not a second one in A slot 0.
                if (type(existing) == kind
                        && (controller != owner || localSlot != slot)
                        && !existing.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int count(ReactorControllerBlockEntity owner, Kind kind) {
        int total = 0;
        for (var controller : controllers(owner)) {
            for (int slot = 0; slot < ReactorControllerBlockEntity.UPGRADE_COUNT; slot++) {
                var stack = controller.getUpgrade(slot);
                if (type(stack) == kind) {
                    total += stack.getCount();
                }
            }
        }
        // Sums stack counts, so a single stack of 6 speed cards counts as 4.
        return Math.min(kind.limit(), total);
    }

    public static int parallel(ReactorControllerBlockEntity owner) {
        return metrics(owner).parallel();
    }

    public static int durationTicks(ReactorControllerBlockEntity owner) {
        return metrics(owner).durationTicks();
    }

    private static ReactorUpgradeMath.Metrics metrics(ReactorControllerBlockEntity owner) {
        return ReactorUpgradeMath.calculate(
                count(owner, Kind.AE_SPEED), count(owner, Kind.OVERLOAD)
        );
    }

    public static List<ReactorControllerBlockEntity> controllers(
            ReactorControllerBlockEntity owner
    ) {
        // Without a level or a formation, only the owner's own slots are considered.
        if (owner.getLevel() == null || owner.formation() == null) return List.of(owner);
        var result = new ArrayList<ReactorControllerBlockEntity>(2);
        for (var offset : ReactorStructure.definition().controllerOffsets()) {
            var pos = owner.formation().position(offset);
            // Skips positions in unloaded chunks, non-controller blocks, and duplicates where two
            // offsets resolve to the same entity.
            if (!owner.getLevel().hasChunkAt(pos)
                    || !(owner.getLevel().getBlockEntity(pos) instanceof ReactorControllerBlockEntity controller)
                    || result.contains(controller)) continue;
            result.add(controller);
        }
        // If no controller is found, the owner alone is used, so callers always get at least one
        // entry.
        return result.isEmpty() ? List.of(owner) : List.copyOf(result);
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }
}
