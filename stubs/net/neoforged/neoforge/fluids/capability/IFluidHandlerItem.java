// Stand-in for NeoForge's IFluidHandlerItem: the fluid handler of an item stack, which can turn into another container.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container after the fills and drains done so far (e.g. a filled bucket). */
    ItemStack getContainer();
}
