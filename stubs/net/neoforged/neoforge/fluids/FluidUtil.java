// Stand-in for NeoForge's FluidUtil: moves fluid between a container item's fluid handler and a tank.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private FluidUtil() {
    }

    /**
     * Fills one of the container (from the source, at most maxAmount). The result is the filled container; with
     * doFill false the source is left as it was and only the result is computed.
     */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount, Player player, boolean doFill) {
        // player is never read here, so no sound plays; NeoForge's FluidUtil plays the fluid's
        // fill sound at the player when doFill is true.
        IFluidHandlerItem handler = handlerOf(container);
        if (handler == null) return FluidActionResult.FAILURE;
        FluidStack moved = tryFluidTransfer(handler, fluidSource, maxAmount, false);
        if (moved.isEmpty()) return FluidActionResult.FAILURE;
        if (doFill) tryFluidTransfer(handler, fluidSource, maxAmount, true);
        else handler.fill(moved, IFluidHandler.FluidAction.EXECUTE);
        return new FluidActionResult(handler.getContainer());
    }

    /**
     * Empties one of the container into the destination (at most maxAmount). The result is the emptied container;
     * with doDrain false the destination is left as it was.
     */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination, int maxAmount, Player player, boolean doDrain) {
        // player is never read here, so no sound plays; NeoForge's FluidUtil plays the fluid's
        // empty sound at the player when doDrain is true.
        IFluidHandlerItem handler = handlerOf(container);
        if (handler == null) return FluidActionResult.FAILURE;
        FluidStack moved = tryFluidTransfer(fluidDestination, handler, maxAmount, false);
        if (moved.isEmpty()) return FluidActionResult.FAILURE;
        if (doDrain) tryFluidTransfer(fluidDestination, handler, maxAmount, true);
        else handler.drain(moved, IFluidHandler.FluidAction.EXECUTE);
        return new FluidActionResult(handler.getContainer());
    }

    /** Moves up to maxAmount from source to destination; returns what moved (or, not doing it, what would). */
    private static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, int maxAmount, boolean doTransfer) {
        FluidStack offered = source.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) return FluidStack.EMPTY;
        int accepted = destination.fill(offered.copy(), IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return FluidStack.EMPTY;
        if (!doTransfer) return offered.copyWithAmount(accepted);
        FluidStack drained = source.drain(offered.copyWithAmount(accepted), IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return FluidStack.EMPTY;
        int filled = destination.fill(drained.copy(), IFluidHandler.FluidAction.EXECUTE);
        return drained.copyWithAmount(filled);
    }

    /** The fluid handler of a single copy of the stack, or null. */
    private static IFluidHandlerItem handlerOf(ItemStack container) {
        if (container == null || container.isEmpty()) return null;
        return Capabilities.FluidHandler.ITEM.getCapability(container.copyWithCount(1), null);
    }
}
