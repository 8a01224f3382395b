// Stand-in for AE2 Crystal Science's CrystalSeedItem: a seed that grows into its crystal after enough growth ticks.
package io.github.lounode.ae2cs.common.item;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class CrystalSeedItem extends Item {
    private static final String PROGRESS = "ae2cs_growth";

    private final int overgrowTick;
    private final Supplier<? extends Item> grown;

    public CrystalSeedItem(Item.Properties properties, int overgrowTick, Supplier<? extends Item> grown) {
        super(properties);
        this.overgrowTick = overgrowTick;
        this.grown = grown;
    }

    public int getOvergrowTick() {
        return overgrowTick;
    }

    /** Adds ticks of growth; a seed that reaches its overgrow tick becomes its crystal, same count. */
    public static ItemStack grow(ItemStack stack, int ticks) {
        if (!(stack.getItem() instanceof CrystalSeedItem seed)) return stack;
        int progress = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(PROGRESS) + ticks;
        if (progress >= seed.overgrowTick) return new ItemStack(seed.grown.get(), stack.getCount());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(PROGRESS, progress));
        return stack;
    }
}
