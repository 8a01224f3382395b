// Stand-in for Draconic Evolution's DECapabilities: gives the module host of a modular equipment stack.
package com.brandon3055.draconicevolution.api.capability;

import com.brandon3055.draconicevolution.api.modules.lib.ModuleHostImpl;
import com.brandon3055.draconicevolution.items.equipment.IModularItem;

import net.minecraft.world.item.ItemStack;

public final class DECapabilities {
    private DECapabilities() {
    }

    /** A host bound to the stack; null when the stack is not modular equipment. */
    public static ModuleHost getHost(ItemStack stack) {
        return stack.getItem() instanceof IModularItem ? new ModuleHostImpl(stack) : null;
    }
}
