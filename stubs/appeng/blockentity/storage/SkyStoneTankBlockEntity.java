// Stand-in for AE2's SkyStoneTankBlockEntity: a block holding up to 16 buckets of one fluid.
package appeng.blockentity.storage;

import appeng.blockentity.AEBaseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class SkyStoneTankBlockEntity extends AEBaseBlockEntity {
    public static final int CAPACITY = 16 * 1000;

    private final Tank tank = new Tank();

    public SkyStoneTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Tank getTank() {
        return tank;
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        tank.fluid = FluidStack.parseOptional(registries, data.getCompound("content"));
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        if (!tank.fluid.isEmpty()) data.put("content", tank.fluid.save(registries));
    }

    /** One tank of one fluid. */
    public final class Tank implements IFluidHandler {
        private FluidStack fluid = FluidStack.EMPTY;

        public FluidStack getFluid() {
            return fluid;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int index) {
            return fluid;
        }

        @Override
        public int getTankCapacity(int index) {
            return CAPACITY;
        }

        @Override
        public boolean isFluidValid(int index, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(fluid, resource)) return 0;
            int filled = Math.min(resource.getAmount(), CAPACITY - fluid.getAmount());
            if (filled > 0 && action.execute()) {
                fluid = fluid.isEmpty() ? resource.copyWithAmount(filled) : fluid.copyWithAmount(fluid.getAmount() + filled);
                setChanged();
            }
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(fluid, resource)) return FluidStack.EMPTY;
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            int drained = Math.min(maxDrain, fluid.getAmount());
            if (drained <= 0) return FluidStack.EMPTY;
            FluidStack result = fluid.copyWithAmount(drained);
            if (action.execute()) {
                fluid = drained == fluid.getAmount() ? FluidStack.EMPTY : fluid.copyWithAmount(fluid.getAmount() - drained);
                setChanged();
            }
            return result;
        }
    }
}
