// Stand-in for AE2's CraftingCpuLogic: runs one job: pushes patterns to providers and collects what comes back.
package appeng.crafting.execution;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.crafting.CraftingLink;
import appeng.crafting.CraftingLinkNexus;
import appeng.crafting.inv.ListCraftingInventory;
import appeng.me.cluster.implementations.CraftingCPUCluster;
import appeng.me.service.CraftingService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CraftingCpuLogic {
    /** Pattern pushes one CPU makes per tick at most. */
    private static final int PUSHES_PER_TICK = 64;

    final CraftingCPUCluster cluster;
    private final ListCraftingInventory inventory = new ListCraftingInventory(() -> {
    });
    private ExecutingJob job;
    private ICraftingLink lastLink;

    private static final class ExecutingJob {
        final CraftingLinkNexus nexus;
        final CraftingLink cpuLink;
        final CraftingLink requesterLink;
        final GenericStack finalOutput;
        long remainingFinal;
        final Map<IPatternDetails, Long> remainingRuns;
        final KeyCounter waitingFor = new KeyCounter();
        final IActionSource source;

        ExecutingJob(CraftingLinkNexus nexus, CraftingLink cpuLink, CraftingLink requesterLink, ICraftingPlan plan,
                IActionSource source) {
            this.nexus = nexus;
            this.cpuLink = cpuLink;
            this.requesterLink = requesterLink;
            this.finalOutput = plan.finalOutput();
            this.remainingFinal = plan.finalOutput().amount();
            this.remainingRuns = new LinkedHashMap<>(plan.patternTimes());
            this.source = source;
        }
    }

    public CraftingCpuLogic(CraftingCPUCluster cluster) {
        this.cluster = cluster;
    }

    /** Takes the plan's items out of the network and starts the job. */
    public ICraftingSubmitResult trySubmitJob(IGrid grid, ICraftingPlan plan, IActionSource source,
            ICraftingRequester requester) {
        if (job != null) return CraftingSubmitResult.error(CraftingSubmitErrorCode.CPU_BUSY);
        var network = grid.getStorageService().getInventory();
        for (var entry : plan.usedItems()) {
            if (network.extract(entry.getKey(), entry.getLongValue(), Actionable.SIMULATE, source) < entry.getLongValue()) {
                return CraftingSubmitResult.error(CraftingSubmitErrorCode.MISSING_INGREDIENT);
            }
        }
        for (var entry : plan.usedItems()) {
            long taken = network.extract(entry.getKey(), entry.getLongValue(), Actionable.MODULATE, source);
            inventory.insert(entry.getKey(), taken, Actionable.MODULATE);
        }
        UUID id = UUID.randomUUID();
        CraftingLinkNexus nexus = new CraftingLinkNexus(id, this);
        CraftingLink cpuLink = new CraftingLink(id, requester);
        nexus.setCpuLink(cpuLink);
        CraftingLink requesterLink = null;
        if (requester != null) {
            requesterLink = new CraftingLink(id, requester);
            nexus.setRequesterLink(requesterLink);
        }
        CraftingService.registerNexus(nexus);
        job = new ExecutingJob(nexus, cpuLink, requesterLink, plan, source);
        lastLink = requesterLink != null ? requesterLink : cpuLink;
        return CraftingSubmitResult.successful(lastLink);
    }

    public boolean hasJob() {
        return job != null;
    }

    public ICraftingLink getLastLink() {
        return lastLink;
    }

    public GenericStack getFinalJobOutput() {
        return job == null ? null : job.finalOutput;
    }

    public ListCraftingInventory getInventory() {
        return inventory;
    }

    /** One crafting step: pushes every pattern whose inputs the CPU holds to a free provider. */
    public void tickCraftingLogic(IEnergyService energyService, CraftingService craftingService) {
        if (job == null) return;
        // Pushes are capped by the fixed PUSHES_PER_TICK, and energyService is never used, so
        // pushing patterns costs no power here. In AE2, a crafting CPU draws grid power for each
        // push, and its co-processors raise how many patterns it may push per tick.
        int pushes = 0;
        for (var entry : job.remainingRuns.entrySet()) {
            IPatternDetails pattern = entry.getKey();
            while (entry.getValue() > 0 && pushes < PUSHES_PER_TICK && job != null) {
                KeyCounter[] inputs = extractInputs(pattern);
                if (inputs == null) break;
                // Results may come back while the provider is still being pushed to.
                ExecutingJob running = job;
                for (GenericStack output : pattern.getOutputs()) running.waitingFor.add(output.what(), output.amount());
                if (!pushToProvider(craftingService.getProviders(pattern), pattern, inputs)) {
                    for (GenericStack output : pattern.getOutputs()) running.waitingFor.remove(output.what(), output.amount());
                    running.waitingFor.removeZeros();
                    returnInputs(inputs);
                    break;
                }
                entry.setValue(entry.getValue() - 1);
                pushes++;
            }
            if (job == null) return;
        }
        checkDone();
    }

    private boolean pushToProvider(List<ICraftingProvider> providers, IPatternDetails pattern, KeyCounter[] inputs) {
        for (ICraftingProvider provider : providers) {
            if (!provider.isBusy() && provider.pushPattern(pattern, inputs)) return true;
        }
        return false;
    }

    /** The inputs of one pattern run taken from the CPU's items, or null when something is missing. */
    private KeyCounter[] extractInputs(IPatternDetails pattern) {
        IPatternDetails.IInput[] patternInputs = pattern.getInputs();
        GenericStack[] chosen = new GenericStack[patternInputs.length];
        KeyCounter needed = new KeyCounter();
        for (int i = 0; i < patternInputs.length; i++) {
            for (GenericStack option : patternInputs[i].getPossibleInputs()) {
                long amount = option.amount() * patternInputs[i].getMultiplier();
                if (inventory.list.get(option.what()) - needed.get(option.what()) >= amount) {
                    chosen[i] = new GenericStack(option.what(), amount);
                    needed.add(option.what(), amount);
                    break;
                }
            }
            if (chosen[i] == null) return null;
        }
        KeyCounter[] result = new KeyCounter[chosen.length];
        for (int i = 0; i < chosen.length; i++) {
            result[i] = new KeyCounter();
            long taken = inventory.extract(chosen[i].what(), chosen[i].amount(), Actionable.MODULATE);
            result[i].add(chosen[i].what(), taken);
        }
        return result;
    }

    private void returnInputs(KeyCounter[] inputs) {
        for (KeyCounter counter : inputs) {
            for (var entry : counter) {
                if (entry.getLongValue() > 0) inventory.insert(entry.getKey(), entry.getLongValue(), Actionable.MODULATE);
            }
        }
    }

    /** Takes results the job waits for; returns the amount kept by the CPU or given to the requester. */
    public long insert(AEKey what, long amount, Actionable mode) {
        if (job == null || amount <= 0) return 0;
        long expected = job.waitingFor.get(what);
        if (expected <= 0) return 0;
        long taken = Math.min(amount, expected);
        long finalPart = what.equals(job.finalOutput.what()) ? Math.min(taken, Math.max(0, job.remainingFinal)) : 0;
        long intermediate = taken - finalPart;
        long delivered = 0;
        if (finalPart > 0) {
            ICraftingRequester requester = job.requesterLink == null ? null : job.requesterLink.getRequester();
            if (requester != null) {
                delivered = Math.clamp(requester.insertCraftedItems(job.requesterLink, what, finalPart, mode), 0, finalPart);
            }
        }
        if (mode == Actionable.MODULATE) {
            job.waitingFor.remove(what, taken);
            job.waitingFor.removeZeros();
            job.remainingFinal -= finalPart;
            if (intermediate > 0) inventory.insert(what, intermediate, mode);
        }
        return intermediate + delivered;
    }

    private void checkDone() {
        if (job == null) return;
        for (long runs : job.remainingRuns.values()) if (runs > 0) return;
        for (var entry : job.waitingFor) if (entry.getLongValue() > 0) return;
        finishJob(true);
    }

    /** Stops the job, giving its items back to the network. */
    public void cancel() {
        if (job == null) return;
        finishJob(false);
    }

    private void finishJob(boolean success) {
        ExecutingJob finished = job;
        job = null;
        returnItemsToNetwork(finished.source);
        CraftingService.unregisterNexus(finished.nexus);
        if (success) finished.nexus.markDone();
        else finished.nexus.markCanceled();
    }

    private void returnItemsToNetwork(IActionSource source) {
        IGrid grid = cluster.getGrid();
        if (grid == null) return;
        var network = grid.getStorageService().getInventory();
        for (var entry : List.copyOf(inventory.list.keySet())) {
            long amount = inventory.list.get(entry);
            if (amount <= 0) continue;
            long stored = network.insert(entry, amount, Actionable.MODULATE, source);
            inventory.extract(entry, stored, Actionable.MODULATE);
        }
    }
}
