// Stand-in for Apotheosis's EquippedItemTrigger: an advancement criterion met by wearing a matching item in a slot.
package dev.shadowsoffire.apotheosis.advancements;

import java.util.function.Predicate;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class EquippedItemTrigger {
    /** slot null accepts any slot. */
    public static class TriggerInstance {
        private final EquipmentSlot slot;
        private final Predicate<ItemStack> item;

        public TriggerInstance(EquipmentSlot slot, Predicate<ItemStack> item) {
            this.slot = slot;
            this.item = item;
        }

        public boolean matches(EquipmentSlot slot, ItemStack stack) {
            return (this.slot == null || this.slot == slot) && item.test(stack);
        }
    }
}
