// Stand-in for AE2's Grid: the nodes joined by connections and the services they share; merges and splits with them.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IGridService;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.events.GridEvent;
import appeng.api.networking.storage.IStorageService;
import appeng.api.networking.ticking.ITickManager;
import appeng.me.service.CraftingService;
import appeng.me.service.EnergyService;
import appeng.me.service.GridServiceBase;
import appeng.me.service.StorageService;
import appeng.me.service.TickManagerService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.Level;

public class Grid implements IGrid {
    private static final Set<Grid> LIVE = Collections.synchronizedSet(new LinkedHashSet<>());

    private final Set<GridNode> nodes = new LinkedHashSet<>();
    private final EnergyService energy = new EnergyService(this);
    private final StorageService storage = new StorageService(this);
    private final TickManagerService tickManager = new TickManagerService(this);
    private final CraftingService crafting = new CraftingService(this);
    private final List<GridServiceBase> services = List.of(energy, storage, tickManager, crafting);
    private GridNode pivot;
    private long ticks;

    private Grid() {
    }

    /** A new grid holding only the node. */
    static Grid create(GridNode node) {
        Grid grid = new Grid();
        LIVE.add(grid);
        grid.pivot = node;
        grid.add(node);
        grid.updateNodeStates();
        return grid;
    }

    /** All grids that still have nodes. */
    public static List<Grid> liveGrids() {
        synchronized (LIVE) {
            return new ArrayList<>(LIVE);
        }
    }

    private void add(GridNode node) {
        nodes.add(node);
        node.setGrid(this);
        for (GridServiceBase service : services) service.addNode(node);
    }

    private void detach(GridNode node) {
        if (!nodes.remove(node)) return;
        for (GridServiceBase service : services) service.removeNode(node);
        if (pivot == node) pivot = nodes.isEmpty() ? null : nodes.iterator().next();
    }

    /** Takes a destroyed node (already without connections) out; the rest may fall apart into several grids. */
    void remove(GridNode node) {
        detach(node);
        if (nodes.isEmpty()) LIVE.remove(this);
        else repartition();
    }

    /** Joins the grids of two newly connected nodes; the bigger grid takes in the smaller one. */
    static void merge(GridNode a, GridNode b) {
        Grid ga = a.getInternalGrid();
        Grid gb = b.getInternalGrid();
        if (ga == null || gb == null || ga == gb) return;
        Grid target = ga.nodes.size() >= gb.nodes.size() ? ga : gb;
        Grid source = target == ga ? gb : ga;
        for (GridNode node : new ArrayList<>(source.nodes)) {
            source.detach(node);
            target.add(node);
        }
        for (int i = 0; i < target.services.size(); i++) target.services.get(i).absorb(source.services.get(i));
        LIVE.remove(source);
        target.updateNodeStates();
    }

    /** After a connection between the nodes went away, splits the grid if they no longer reach each other. */
    static void split(GridNode a, GridNode b) {
        Grid grid = a.getInternalGrid();
        if (grid == null || grid != b.getInternalGrid()) return;
        if (reachableFrom(a).contains(b)) return;
        grid.repartition();
    }

    /**
     * Gives every connected part of the grid its own grid; the biggest part (the pivot's on a tie) keeps this
     * grid with its stored keys and energy.
     */
    private void repartition() {
        List<Set<GridNode>> parts = new ArrayList<>();
        Set<GridNode> seen = new LinkedHashSet<>();
        for (GridNode node : nodes) {
            if (seen.contains(node)) continue;
            Set<GridNode> part = reachableFrom(node);
            seen.addAll(part);
            parts.add(part);
        }
        if (parts.size() > 1) {
            Set<GridNode> keep = parts.getFirst();
            for (Set<GridNode> part : parts) {
                if (part.size() > keep.size() || part.size() == keep.size() && part.contains(pivot)) keep = part;
            }
            for (Set<GridNode> part : parts) {
                if (part == keep) continue;
                Grid fresh = new Grid();
                LIVE.add(fresh);
                fresh.pivot = part.iterator().next();
                for (GridNode node : part) {
                    detach(node);
                    fresh.add(node);
                }
                fresh.updateNodeStates();
            }
            if (!keep.contains(pivot)) pivot = keep.iterator().next();
        }
        updateNodeStates();
    }

    private static Set<GridNode> reachableFrom(GridNode start) {
        Set<GridNode> seen = new LinkedHashSet<>();
        Deque<GridNode> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            GridNode node = queue.poll();
            for (GridConnection connection : node.connectionList()) {
                GridNode other = connection.other(node);
                if (seen.add(other)) queue.add(other);
            }
        }
        return seen;
    }

    /** Tells nodes whose active state changed since the last report. */
    public void updateNodeStates() {
        for (GridNode node : new ArrayList<>(nodes)) {
            boolean active = node.isActive();
            if (active != node.lastActive) {
                node.lastActive = active;
                node.notifyStateChanged(IGridNodeListener.State.POWER);
            }
        }
    }

    /** One game tick of the grid: energy drain, ticking nodes, crafting, storage watchers. */
    public void tick() {
        ticks++;
        for (GridServiceBase service : services) service.onServerTick();
        updateNodeStates();
    }

    public long getTicks() {
        return ticks;
    }

    public Level getLevel() {
        return pivot == null ? null : pivot.getLevel();
    }

    public EnergyService energy() {
        return energy;
    }

    public StorageService storage() {
        return storage;
    }

    public CraftingService crafting() {
        return crafting;
    }

    public TickManagerService tickManager() {
        return tickManager;
    }

    public Set<GridNode> nodeSet() {
        return Collections.unmodifiableSet(nodes);
    }

    @Override
    public <T extends IGridService> T getService(Class<T> serviceClass) {
        if (serviceClass == IEnergyService.class || serviceClass == EnergyService.class) return serviceClass.cast(energy);
        if (serviceClass == IStorageService.class || serviceClass == StorageService.class) return serviceClass.cast(storage);
        if (serviceClass == ITickManager.class || serviceClass == TickManagerService.class) return serviceClass.cast(tickManager);
        if (serviceClass == ICraftingService.class || serviceClass == CraftingService.class) return serviceClass.cast(crafting);
        // Only these four services exist in this stub, so asking for one that AE2 also registers,
        // such as IPathingService or ISpatialService, throws here.
        throw new IllegalArgumentException("No grid service " + serviceClass.getName());
    }

    @Override
    public <T extends GridEvent> T postEvent(T event) {
        for (GridServiceBase service : services) service.onEvent(event);
        return event;
    }

    @Override
    public Iterable<IGridNode> getNodes() {
        return new ArrayList<>(nodes);
    }

    @Override
    public Iterable<IGridNode> getMachineNodes(Class<?> machineClass) {
        List<IGridNode> result = new ArrayList<>();
        for (GridNode node : nodes) {
            // Owners of subclasses match here too; AE2 instead looks machine nodes up by the
            // owner's exact class.
            if (machineClass.isInstance(node.getOwner())) result.add(node);
        }
        return result;
    }

    @Override
    public <T> Set<T> getMachines(Class<T> machineClass) {
        Set<T> result = new LinkedHashSet<>();
        for (GridNode node : nodes) {
            if (machineClass.isInstance(node.getOwner())) result.add(machineClass.cast(node.getOwner()));
        }
        return result;
    }

    @Override
    public int size() {
        return nodes.size();
    }

    @Override
    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    @Override
    public String toString() {
        return "Grid[" + nodes.size() + " nodes]";
    }
}
