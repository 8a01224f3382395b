// Stand-in for AE2's ForgeExternalStorageStrategy: ME storage views over a block's NeoForge item or fluid handler.
package appeng.parts.automation;

import appeng.api.behaviors.ExternalStorageStrategy;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class ForgeExternalStorageStrategy {
    private ForgeExternalStorageStrategy() {
    }

    /** Items of the block at pos, reached from the given side. */
    public static ExternalStorageStrategy createItem(ServerLevel level, BlockPos pos, Direction side) {
        // The wrapper made here is never null: it looks up the block's item handler again on each
        // call and gives 0 or no stacks while there is none. In AE2, createWrapper gives null when
        // no handler is found. createFluid works the same way with the fluid handler.
        return (extractableOnly, callback) -> new ItemStorage(level, pos, side, extractableOnly, callback);
    }

    /** Fluids of the block at pos, reached from the given side. */
    public static ExternalStorageStrategy createFluid(ServerLevel level, BlockPos pos, Direction side) {
        return (extractableOnly, callback) -> new FluidStorage(level, pos, side, extractableOnly, callback);
    }

    private record ItemStorage(ServerLevel level, BlockPos pos, Direction side, boolean extractableOnly,
            Runnable callback) implements MEStorage {
        private IItemHandler handler() {
            return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            IItemHandler handler = handler();
            if (!(what instanceof AEItemKey item) || handler == null || amount <= 0) return 0;
            long inserted = 0;
            for (int slot = 0; slot < handler.getSlots() && inserted < amount; slot++) {
                int offered = (int) Math.min(amount - inserted, item.getMaxStackSize());
                ItemStack rest = handler.insertItem(slot, item.toStack(offered), mode == Actionable.SIMULATE);
                inserted += offered - rest.getCount();
            }
            if (inserted > 0 && mode == Actionable.MODULATE && callback != null) callback.run();
            return inserted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            IItemHandler handler = handler();
            if (!(what instanceof AEItemKey item) || handler == null || amount <= 0) return 0;
            long extracted = 0;
            for (int slot = 0; slot < handler.getSlots() && extracted < amount; slot++) {
                if (!item.matches(handler.getStackInSlot(slot))) continue;
                int wanted = (int) Math.min(amount - extracted, Integer.MAX_VALUE);
                extracted += handler.extractItem(slot, wanted, mode == Actionable.SIMULATE).getCount();
            }
            if (extracted > 0 && mode == Actionable.MODULATE && callback != null) callback.run();
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            IItemHandler handler = handler();
            if (handler == null) return;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.isEmpty()) continue;
                int count = extractableOnly ? handler.extractItem(slot, stack.getCount(), true).getCount() : stack.getCount();
                if (count > 0) out.add(AEItemKey.of(stack), count);
            }
        }

        @Override
        public Component getDescription() {
            return Component.literal(String.valueOf(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())));
        }
    }

    private record FluidStorage(ServerLevel level, BlockPos pos, Direction side, boolean extractableOnly,
            Runnable callback) implements MEStorage {
        private IFluidHandler handler() {
            return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        }

        private static IFluidHandler.FluidAction action(Actionable mode) {
            return mode == Actionable.SIMULATE ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            IFluidHandler handler = handler();
            if (!(what instanceof AEFluidKey fluid) || handler == null || amount <= 0) return 0;
            long filled = handler.fill(fluid.toStack((int) Math.min(amount, Integer.MAX_VALUE)), action(mode));
            if (filled > 0 && mode == Actionable.MODULATE && callback != null) callback.run();
            return filled;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            IFluidHandler handler = handler();
            if (!(what instanceof AEFluidKey fluid) || handler == null || amount <= 0) return 0;
            FluidStack drained = handler.drain(fluid.toStack((int) Math.min(amount, Integer.MAX_VALUE)), action(mode));
            if (!drained.isEmpty() && mode == Actionable.MODULATE && callback != null) callback.run();
            return drained.getAmount();
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            IFluidHandler handler = handler();
            if (handler == null) return;
            for (int tank = 0; tank < handler.getTanks(); tank++) {
                FluidStack stack = handler.getFluidInTank(tank);
                if (stack.isEmpty()) continue;
                int amount = extractableOnly ? handler.drain(stack.copy(), IFluidHandler.FluidAction.SIMULATE).getAmount()
                        : stack.getAmount();
                if (amount > 0) out.add(AEFluidKey.of(stack), amount);
            }
        }

        @Override
        public Component getDescription() {
            return Component.literal(String.valueOf(BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock())));
        }
    }
}
