// Stand-in for AE2's TickManagerService: calls IGridTickable nodes at their requested, self-adjusting rates.
package appeng.me.service;

import appeng.api.networking.IGridNode;
import appeng.api.networking.ticking.IGridTickable;
import appeng.api.networking.ticking.ITickManager;
import appeng.api.networking.ticking.TickRateModulation;
import appeng.api.networking.ticking.TickingRequest;
import appeng.me.Grid;
import appeng.me.GridNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TickManagerService extends GridServiceBase implements ITickManager {
    private final Map<GridNode, TickEntry> entries = new LinkedHashMap<>();

    public TickManagerService(Grid grid) {
        super(grid);
    }

    private static final class TickEntry {
        final IGridTickable tickable;
        final TickingRequest request;
        int rate;
        boolean sleeping;
        long lastTick;
        long nextTick;

        TickEntry(IGridTickable tickable, TickingRequest request, long now) {
            this.tickable = tickable;
            this.request = request;
            this.rate = Math.clamp(request.initialTickRate(), request.minTickRate(), Math.max(request.minTickRate(), request.maxTickRate()));
            this.sleeping = request.isSleeping();
            this.lastTick = now;
            this.nextTick = now + rate;
        }
    }

    @Override
    public void addNode(GridNode node) {
        IGridTickable tickable = node.getService(IGridTickable.class);
        if (tickable == null) return;
        TickingRequest request = tickable.getTickingRequest(node);
        if (request != null) entries.put(node, new TickEntry(tickable, request, grid.getTicks()));
    }

    @Override
    public void removeNode(GridNode node) {
        entries.remove(node);
    }

    @Override
    public void onServerTick() {
        long now = grid.getTicks();
        for (var entry : new ArrayList<>(entries.entrySet())) {
            TickEntry tick = entry.getValue();
            if (tick.sleeping || now < tick.nextTick || entries.get(entry.getKey()) != tick) continue;
            TickRateModulation result = unsafeTickingRequest(entry.getKey(), tick.tickable, (int) (now - tick.lastTick));
            tick.lastTick = now;
            apply(tick, result == null ? TickRateModulation.SAME : result);
            tick.nextTick = now + tick.rate;
        }
    }

    private TickRateModulation unsafeTickingRequest(GridNode node, IGridTickable tickable, int ticksSinceLastCall) {
        return tickable.tickingRequest(node, ticksSinceLastCall);
    }

    private static void apply(TickEntry tick, TickRateModulation modulation) {
        int min = tick.request.minTickRate();
        int max = Math.max(min, tick.request.maxTickRate());
        switch (modulation) {
            case IDLE -> tick.rate = max;
            case SLOWER -> tick.rate = Math.min(max, tick.rate + 1);
            case FASTER -> tick.rate = Math.max(min, tick.rate - 2);
            case URGENT -> tick.rate = min;
            case SLEEP -> tick.sleeping = true;
            case SAME -> {
            }
        }
    }

    @Override
    public boolean wakeDevice(IGridNode node) {
        TickEntry tick = entries.get(node);
        if (tick == null || !tick.sleeping) return false;
        tick.sleeping = false;
        tick.nextTick = grid.getTicks() + tick.rate;
        return true;
    }
}
