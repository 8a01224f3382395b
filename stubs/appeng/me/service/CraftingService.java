// Stand-in for AE2's CraftingService: the grid's patterns, plans, CPUs and the routing of crafted results.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingCPU;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSimulationRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.CraftingCalculation;
import appeng.crafting.CraftingLink;
import appeng.crafting.CraftingLinkNexus;
import appeng.crafting.execution.CraftingSubmitResult;
import appeng.me.Grid;
import appeng.me.GridNode;
import appeng.me.cluster.implementations.CraftingCPUCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import net.minecraft.world.level.Level;

public class CraftingService extends GridServiceBase implements ICraftingService {
    /** Running jobs by craft id, shared by all grids so links find their job after grids merge or split. */
    private static final Map<UUID, CraftingLinkNexus> NEXUSES = new HashMap<>();

    private final Map<GridNode, ICraftingProvider> providers = new LinkedHashMap<>();
    private final Map<GridNode, ICraftingRequester> requesters = new LinkedHashMap<>();
    private final List<CraftingCPUCluster> cpus = new ArrayList<>();

    public CraftingService(Grid grid) {
        super(grid);
    }

    public static synchronized void registerNexus(CraftingLinkNexus nexus) {
        NEXUSES.put(nexus.getCraftingID(), nexus);
    }

    public static synchronized void unregisterNexus(CraftingLinkNexus nexus) {
        NEXUSES.remove(nexus.getCraftingID(), nexus);
    }

    private static synchronized CraftingLinkNexus findNexus(UUID id) {
        return NEXUSES.get(id);
    }

    @Override
    public void addNode(GridNode node) {
        ICraftingProvider provider = node.getService(ICraftingProvider.class);
        if (provider != null) providers.put(node, provider);
        ICraftingRequester requester = node.getService(ICraftingRequester.class);
        if (requester != null) {
            requesters.put(node, requester);
            relink(requester);
        }
    }

    /** Ties the requester's saved links to their running jobs; links whose job is gone are canceled. */
    private void relink(ICraftingRequester requester) {
        var jobs = requester.getRequestedJobs();
        if (jobs == null) return;
        for (ICraftingLink link : jobs) {
            if (!(link instanceof CraftingLink craftingLink) || link.isDone() || link.isCanceled()) continue;
            CraftingLinkNexus nexus = findNexus(link.getCraftingID());
            if (nexus == null) craftingLink.markCanceled();
            else if (nexus.getRequesterLink() != craftingLink) nexus.setRequesterLink(craftingLink);
        }
    }

    @Override
    public void removeNode(GridNode node) {
        providers.remove(node);
        requesters.remove(node);
    }

    @Override
    public void absorb(GridServiceBase other) {
        CraftingService from = (CraftingService) other;
        for (CraftingCPUCluster cpu : from.cpus) {
            cpu.setGrid(grid);
            cpus.add(cpu);
        }
        from.cpus.clear();
    }

    @Override
    public void onServerTick() {
        for (CraftingCPUCluster cpu : List.copyOf(cpus)) {
            cpu.craftingLogic.tickCraftingLogic(grid.energy(), this);
            if (!cpu.isBusy()) cpus.remove(cpu);
        }
    }

    /** Providers on the grid that offer the pattern. */
    public List<ICraftingProvider> getProviders(IPatternDetails pattern) {
        List<ICraftingProvider> result = new ArrayList<>();
        for (ICraftingProvider provider : sortedProviders()) {
            if (provider.getAvailablePatterns().contains(pattern)) result.add(provider);
        }
        return result;
    }

    private List<ICraftingProvider> sortedProviders() {
        return new ArrayList<>(new LinkedHashSet<>(providers.values()));
    }

    @Override
    public boolean isCraftable(AEKey what) {
        return what != null && !getCraftingFor(what).isEmpty();
    }

    /** Patterns on the grid whose outputs include the key. */
    public Collection<IPatternDetails> getCraftingFor(AEKey what) {
        Set<IPatternDetails> result = new LinkedHashSet<>();
        for (ICraftingProvider provider : sortedProviders()) {
            for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                for (GenericStack output : pattern.getOutputs()) {
                    if (output.what().equals(what)) {
                        result.add(pattern);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** The calculation runs at once; the returned future is already done. */
    @Override
    public Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
            AEKey craftWhat, long amount, CalculationStrategy strategy) {
        if (craftWhat == null || amount <= 0) throw new IllegalArgumentException("Nothing to craft");
        return CompletableFuture.completedFuture(CraftingCalculation.run(level, this,
                grid.storage().getInventory().getAvailableStacks(), craftWhat, amount, strategy));
    }

    @Override
    public ICraftingSubmitResult submitJob(ICraftingPlan job, ICraftingRequester requestingMachine, ICraftingCPU target,
            boolean prioritizePower, IActionSource src) {
        if (job == null || job.simulation()) return CraftingSubmitResult.error(CraftingSubmitErrorCode.INCOMPLETE_PLAN);
        CraftingCPUCluster cpu;
        if (target != null) {
            if (!(target instanceof CraftingCPUCluster cluster) || !cpus.contains(cluster) && cluster.getGrid() != grid) {
                return CraftingSubmitResult.error(CraftingSubmitErrorCode.CPU_OFFLINE);
            }
            if (cluster.isBusy()) return CraftingSubmitResult.error(CraftingSubmitErrorCode.CPU_BUSY);
            cpu = cluster;
        } else {
            // With no target given, this stub builds a new CPU for the job. AE2 instead picks a
            // free crafting CPU already formed on the grid, and fails the submit when none fits.
            cpu = new CraftingCPUCluster(grid);
        }
        ICraftingSubmitResult result = cpu.craftingLogic.trySubmitJob(grid, job, src, requestingMachine);
        if (result.successful() && !cpus.contains(cpu)) cpus.add(cpu);
        return result;
    }

    /** Offers an insert into the network to the running jobs first; returns the amount they took. */
    public long insertIntoCpus(AEKey what, long amount, Actionable mode) {
        long taken = 0;
        for (CraftingCPUCluster cpu : List.copyOf(cpus)) {
            if (taken >= amount) break;
            taken += cpu.craftingLogic.insert(what, amount - taken, mode);
        }
        return taken;
    }

    @Override
    public void refreshNodeCraftingProvider(IGridNode node) {
        // Patterns are read from the providers whenever they are needed.
    }
}
