// Stand-in for Minecraft's InstrumentItem: a goat horn playing the instrument stored on the stack.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;

public class InstrumentItem extends Item {
    public InstrumentItem(Properties properties) {
        super(properties);
    }

    public static ItemStack create(Item item, Holder<Instrument> instrument) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.INSTRUMENT, instrument);
        return stack;
    }
}
