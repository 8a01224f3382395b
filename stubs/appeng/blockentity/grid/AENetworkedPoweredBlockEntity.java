// Stand-in for AE2's AENetworkedPoweredBlockEntity: a networked block entity with its own AE buffer, fed by FE or the grid.
package appeng.blockentity.grid;

import appeng.api.config.AccessRestriction;
import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.config.PowerUnit;
import appeng.api.networking.energy.IAEPowerStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class AENetworkedPoweredBlockEntity extends AENetworkedBlockEntity implements IAEPowerStorage {
    private double internalCurrentPower;
    private double internalMaxPower = 10000;
    private final IEnergyStorage forgeEnergy = new ForgeEnergyAdapter();

    public AENetworkedPoweredBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected void setInternalMaxPower(double maxPower) {
        this.internalMaxPower = maxPower;
    }

    public double getInternalCurrentPower() {
        return internalCurrentPower;
    }

    /** The FE view of the buffer (any side). */
    public IEnergyStorage getEnergyStorage(Direction side) {
        return forgeEnergy;
    }

    @Override
    public double injectAEPower(double amount, Actionable mode) {
        double accepted = Math.max(0, Math.min(amount, internalMaxPower - internalCurrentPower));
        if (mode == Actionable.MODULATE && accepted > 0) {
            internalCurrentPower += accepted;
            saveChanges();
        }
        return amount - accepted;
    }

    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double wanted = multiplier.multiply(amount);
        double taken = Math.max(0, Math.min(wanted, internalCurrentPower));
        if (mode == Actionable.MODULATE && taken > 0) {
            internalCurrentPower -= taken;
            saveChanges();
        }
        return multiplier.divide(taken);
    }

    @Override
    public double getAEMaxPower() {
        return internalMaxPower;
    }

    @Override
    public double getAECurrentPower() {
        return internalCurrentPower;
    }

    @Override
    public boolean isAEPublicPowerStorage() {
        return false;
    }

    @Override
    public AccessRestriction getPowerFlow() {
        // Always WRITE in this stub, while AE2 keeps the power flow in a field that subclasses can
        // set and that starts as READ_WRITE.
        return AccessRestriction.WRITE;
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        internalCurrentPower = data.getDouble("internalCurrentPower");
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        data.putDouble("internalCurrentPower", internalCurrentPower);
    }

    private final class ForgeEnergyAdapter implements IEnergyStorage {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            double ae = PowerUnit.FE.convertTo(PowerUnit.AE, maxReceive);
            double overflow = injectAEPower(ae, simulate ? Actionable.SIMULATE : Actionable.MODULATE);
            return (int) Math.round(PowerUnit.AE.convertTo(PowerUnit.FE, ae - overflow));
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, PowerUnit.AE.convertTo(PowerUnit.FE, internalCurrentPower));
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.min(Integer.MAX_VALUE, PowerUnit.AE.convertTo(PowerUnit.FE, internalMaxPower));
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }
}
