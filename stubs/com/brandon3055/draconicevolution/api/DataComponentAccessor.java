// Stand-in for Draconic Evolution's DataComponentAccessor: writes data components onto the stack a storage belongs to.
package com.brandon3055.draconicevolution.api;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

public class DataComponentAccessor {
    public static class Setter {
        private final ItemStack stack;

        public Setter(ItemStack stack) {
            this.stack = stack;
        }

        public <T> void set(Supplier<? extends DataComponentType<T>> type, T value) {
            stack.set(type.get(), value);
        }
    }
}
