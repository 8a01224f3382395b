// Stand-in for Apotheosis's LootCategory: the gear kind of an item (by its wearable slot, or any damageable item as a hand item).
package dev.shadowsoffire.apotheosis.loot;

import java.util.Locale;

import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

public class LootCategory {
    public static final LootCategory NONE = new LootCategory("none");

    private final String name;

    private LootCategory(String name) {
        this.name = name;
    }

    public static LootCategory forItem(ItemStack stack) {
        if (stack.isEmpty()) return NONE;
        if (stack.getItem() instanceof Equipable wearable)
            return new LootCategory(wearable.getEquipmentSlot().name().toLowerCase(Locale.ROOT));
        return stack.getMaxDamage() > 0 ? new LootCategory("mainhand") : NONE;
    }

    public boolean isNone() {
        return this == NONE || name.equals(NONE.name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LootCategory category && category.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
