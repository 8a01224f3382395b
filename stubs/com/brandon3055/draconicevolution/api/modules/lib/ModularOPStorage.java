// Stand-in for Draconic Evolution's ModularOPStorage: the energy of modular equipment, written onto its stack when marked dirty.
package com.brandon3055.draconicevolution.api.modules.lib;

import com.brandon3055.draconicevolution.api.DataComponentAccessor;
import com.brandon3055.draconicevolution.init.ItemData;

import net.minecraft.world.item.ItemStack;

public class ModularOPStorage {
    private final DataComponentAccessor.Setter setter;
    /**
     * Energy stays fixed here; Draconic Evolution's storage can receive and extract it.
     */
    private final long energy;

    public ModularOPStorage(ItemStack stack) {
        this.setter = new DataComponentAccessor.Setter(stack);
        Long stored = stack.get(ItemData.MODULAR_ENERGY_CAPABILITY);
        this.energy = stored == null ? 0L : stored;
    }

    /** Writes the energy onto the stack. */
    public void markDirty() {
        setter.set(ItemData.MODULAR_ENERGY_CAPABILITY, energy);
    }
}
