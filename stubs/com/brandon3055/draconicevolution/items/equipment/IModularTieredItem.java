// Stand-in for Draconic Evolution's IModularTieredItem: modular equipment of a tool tier; its attack attributes are worked out on tick.
package com.brandon3055.draconicevolution.items.equipment;

import com.brandon3055.draconicevolution.api.capability.DECapabilities;
import com.brandon3055.draconicevolution.api.capability.ModuleHost;
import com.brandon3055.draconicevolution.init.ItemData;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;

public interface IModularTieredItem extends IModularItem {
    record AttributeData(double attackDamage, double attackSpeed) {
    }

    Tier getItemTier();

    double getDamageMultiplier();

    /** The tier's damage times the multiplier (modules add nothing here). */
    default double getAttackDamage(ModuleHost host, ItemStack stack) {
        return getItemTier().getAttackDamageBonus() * getDamageMultiplier() - 1.0;
    }

    /** Stores the stack's attack attributes. */
    default void handleTick(ItemStack stack) {
        try (ModuleHost host = DECapabilities.getHost(stack)) {
            if (host != null) stack.set(ItemData.ATTRIBUTES, new AttributeData(getAttackDamage(host, stack), 1.0));
        }
    }

    /** The stored attack attributes; null before the first tick. */
    default AttributeData getDefaultAttributeModifiers(ItemStack stack) {
        return stack.get(ItemData.ATTRIBUTES);
    }
}
