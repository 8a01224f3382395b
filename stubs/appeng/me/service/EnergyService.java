// Stand-in for AE2's EnergyService: a grid-wide AE buffer plus the grid's public power storages; powers the nodes.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.config.PowerMultiplier;
import appeng.api.networking.energy.IAEPowerStorage;
import appeng.api.networking.energy.IEnergyService;
import appeng.me.Grid;
import appeng.me.GridNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EnergyService extends GridServiceBase implements IEnergyService {
    private static final double EPSILON = 1e-9;

    private final Grid grid;
    /** Power put in through injectPower; it has no upper limit. */
    private double buffer;
    private final Map<GridNode, IAEPowerStorage> storages = new LinkedHashMap<>();
    private double tickDrainPerTick;
    private boolean starved;

    public EnergyService(Grid grid) {
        super(grid);
        this.grid = grid;
    }

    @Override
    public void addNode(GridNode node) {
        IAEPowerStorage storage = node.getService(IAEPowerStorage.class);
        if (storage != null) storages.put(node, storage);
    }

    @Override
    public void removeNode(GridNode node) {
        storages.remove(node);
    }

    @Override
    public void absorb(GridServiceBase other) {
        EnergyService from = (EnergyService) other;
        buffer += from.buffer;
        from.buffer = 0;
    }

    private List<IAEPowerStorage> publicStorages(boolean forExtraction) {
        List<IAEPowerStorage> result = new ArrayList<>();
        for (IAEPowerStorage storage : storages.values()) {
            if (!storage.isAEPublicPowerStorage()) continue;
            var flow = storage.getPowerFlow();
            if (forExtraction ? flow.isAllowExtraction() : flow.isAllowInsertion()) result.add(storage);
        }
        Comparator<IAEPowerStorage> byPriority = Comparator.comparingInt(IAEPowerStorage::getPriority);
        result.sort(forExtraction ? byPriority : byPriority.reversed());
        return result;
    }

    /** Storages with a priority above 0 are filled first, then the grid's own buffer takes the rest. */
    @Override
    public double injectPower(double amount, Actionable mode) {
        if (!(amount > 0)) return 0;
        double remaining = amount;
        for (IAEPowerStorage storage : publicStorages(false)) {
            if (storage.getPriority() <= 0 || remaining <= EPSILON) break;
            remaining = Math.max(0, storage.injectAEPower(remaining, mode));
        }
        if (mode == Actionable.MODULATE) buffer += remaining;
        // Always reports nothing left over, even when simulating. AE2 instead returns the amount
        // its power storages could not take.
        return 0;
    }

    /** The energy services sharing power with this one: only its own grid here. */
    private List<EnergyService> getConnectedServices() {
        return List.of(this);
    }

    /** Draws from the grid buffer first, then from readable public storages, lowest priority first. */
    @Override
    public double extractAEPower(double amount, Actionable mode, PowerMultiplier multiplier) {
        double wanted = multiplier.multiply(amount);
        if (!(wanted > 0)) return 0;
        double fromBuffer = Math.min(buffer, wanted);
        double taken = fromBuffer;
        if (mode == Actionable.MODULATE) buffer -= fromBuffer;
        for (IAEPowerStorage storage : publicStorages(true)) {
            if (wanted - taken <= EPSILON) break;
            taken += Math.max(0, storage.extractAEPower(wanted - taken, mode, PowerMultiplier.ONE));
        }
        if (mode == Actionable.MODULATE) tickDrainPerTick += taken;
        return multiplier.divide(taken);
    }

    @Override
    public double getStoredPower() {
        double stored = buffer;
        for (IAEPowerStorage storage : publicStorages(true)) stored += storage.getAECurrentPower();
        return stored;
    }

    @Override
    public double getMaxStoredPower() {
        double max = buffer;
        for (IAEPowerStorage storage : publicStorages(true)) max += storage.getAEMaxPower();
        return max;
    }

    private double getIdlePowerUsage() {
        double usage = 0;
        for (GridNode node : grid.nodeSet()) usage += node.getIdlePowerUsage();
        return usage;
    }

    /** Powered while the grid holds some energy and could pay its nodes' idle use on the last tick. */
    @Override
    public boolean isNetworkPowered() {
        return !starved && getStoredPower() > EPSILON;
    }

    @Override
    public void onServerTick() {
        double idle = getIdlePowerUsage();
        if (idle > 0) {
            double paid = extractAEPower(idle, Actionable.MODULATE, PowerMultiplier.ONE);
            starved = paid + EPSILON < idle;
        } else {
            starved = false;
        }
        tickDrainPerTick = 0;
    }
}
