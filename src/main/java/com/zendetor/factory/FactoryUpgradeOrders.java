/*
 * Queues crafting orders for shortages and hands them to the AE2 crafting service one job at a
 * time from tick. startResources fills pending; each tick then waits on the active link, waits out
 * a retry delay, or advances a calculation for the first pending stack and submits it when the
 * plan is not a simulation. With strict preflight every pending stack is planned first, and can be
 * checked against shared storage, before the first submission. Any failure clears the whole queue
 * through stop and may record missing amounts for the caller to take. Only the pending map and the
 * active link are saved.
 */
package com.zendetor.factory;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;
import appeng.crafting.CraftingLink;

import com.zendetor.FactoryControllerBlockEntity;
import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Crafting requester for Factory upgrades. Pending stacks are planned and
 * submitted to the grid one at a time, optionally after a batch preflight.
 */
public final class FactoryUpgradeOrders implements ICraftingRequester {
    /**
     * Marked changed on every state change and supplies the level for game time and calculations.
     */
    private final BlockEntity owner;
    private final Supplier<IGrid> gridSource;
    private final Supplier<IGridNode> nodeSource;
    private final BooleanSupplier canSubmit;
    private final boolean strictPreflight;
    private final Delivery delivery;
    /**
     * Insertion-ordered so the first entry is always the next stack to plan; an entry leaves only
     * on successful submission or when stop clears everything.
     */
    private final Map<AEKey, Long> pending = new LinkedHashMap<>();
    /**
     * Non-null while a submitted job runs; tick submits nothing else until it is done.
     */
    private ICraftingLink link;
    private Future<ICraftingPlan> calculation;
    /**
     * One calculation per pending stack during batch preflight, keyed in pending order.
     */
    private final Map<AEKey, Future<ICraftingPlan>> preflight = new LinkedHashMap<>();
    /**
     * True once batch preflight has passed for the current queue; reset by startResources and
     * load.
     */
    private boolean checkedBatch;
    /**
     * Grid the running calculations were started on; if gridSource now returns another grid they
     * are discarded.
     */
    private IGrid planningGrid;
    private IActionSource submitSource;
    private Attempt attempt;
    private boolean failed;
    /**
     * Game time before which tick does nothing; set 40 ticks ahead after a CPU error.
     */
    private long retryAt;
    private Map<AEKey, Long> missingAmounts = Map.of();

    @FunctionalInterface
    public interface Delivery {
        long insert(AEKey what, long amount, Actionable mode);
    }

    /**
     * Caller-held handle for one order: submitted turns true once any job is submitted, done once
     * the queue finishes or stops, and the missing lists are filled on a missing-ingredient
     * failure. checkSharedStock enables the combined storage check in batch preflight.
     */
    public static final class Attempt {
        private List<AEKey> missingIngredients = List.of();
        private Map<AEKey, Long> missingAmounts = Map.of();
        private boolean submitted, done;
        private final boolean checkSharedStock;

        public Attempt() {
            this(false);
        }

        public Attempt(boolean checkSharedStock) {
            this.checkSharedStock = checkSharedStock;
        }

        public List<AEKey> missingIngredients() {
            return missingIngredients;
        }

        public Map<AEKey, Long> missingAmounts() {
            return missingAmounts;
        }

        public boolean submitted() {
            return submitted;
        }

        public boolean done() {
            return done;
        }
    }

    /**
     * Returns the keys the service cannot craft, in input order.
     */
    public static List<AEKey> missingPatterns(ICraftingService service, Collection<? extends AEKey> items) {
        return items.stream().filter(item -> !service.isCraftable(item))
                .map(AEKey.class::cast).toList();
    }

    public FactoryUpgradeOrders(FactoryControllerBlockEntity owner) {
        // No strict preflight and no delivery, so crafted output goes straight to grid storage.
        this(owner, owner::upgradeGrid, () -> owner.getMainNode().getNode(), owner::isUpgradeController, false, null);
    }

    public FactoryUpgradeOrders(BlockEntity owner, Supplier<IGrid> gridSource,
            Supplier<IGridNode> nodeSource, BooleanSupplier canSubmit, boolean strictPreflight,
            Delivery delivery) {
        this.owner = owner;
        this.gridSource = gridSource;
        this.nodeSource = nodeSource;
        this.canSubmit = canSubmit;
        this.strictPreflight = strictPreflight;
        this.delivery = delivery;
    }

    /**
     * startResources refuses new orders while this is true.
     */
    public boolean busy() {
        return link != null || !pending.isEmpty();
    }

    public boolean failed() {
        return failed;
    }

    /**
     * Returns and clears the amounts, so each failure report is read once.
     */
    public Map<AEKey, Long> takeMissingAmounts() {
        Map<AEKey, Long> result = missingAmounts;
        missingAmounts = Map.of();
        return result;
    }

    public boolean start(IGrid grid, Map<AEItemKey, Long> shortages, IActionSource source) {
        return start(grid, shortages, source, null);
    }

    public boolean start(IGrid grid, Map<AEItemKey, Long> shortages,
            IActionSource source, Attempt attempt) {
        return startResources(grid, shortages, source, attempt);
    }

    public boolean startResources(IGrid grid, Map<? extends AEKey, Long> shortages,
            IActionSource source, Attempt attempt) {
        // Rejects a busy requester, an empty map, a grid other than gridSource's current one, or
        // any uncraftable key; nothing is queued on rejection.
        if (busy() || shortages.isEmpty() || grid != gridSource.get()
                || !shortages.keySet().stream().allMatch(grid.getCraftingService()::isCraftable)) {
            return false;
        }
        pending.putAll(shortages);
        submitSource = source;
        this.attempt = attempt;
        checkedBatch = false;
        missingAmounts = Map.of();
        failed = false;
        retryAt = 0L;
        owner.setChanged();
        return true;
    }

    public void tick() {
        if (link != null) {
            // A cancelled link ends the queue without setting failed.
            if (link.isCanceled()) { stop(false); return; }
            if (!link.isDone()) return;
            link = null;
            // attempt is marked done only after the job for the last pending stack finishes.
            if (pending.isEmpty()) {
                if (attempt != null) attempt.done = true;
                attempt = null;
            }
            owner.setChanged();
        }
        if (pending.isEmpty() || !canSubmit.getAsBoolean()) return;
        IGrid grid = gridSource.get();
        if (grid == null) return;
        if (owner.getLevel().getGameTime() < retryAt) return;
        // A grid switch cancels calculations so plans from the old grid are never submitted.
        if (planningGrid != grid) resetCalculation();
        // With strict preflight every pending stack is planned before the first
        // is submitted; stacks are then submitted one job at a time.
        Map.Entry<AEKey, Long> item = pending.entrySet().iterator().next();
        ICraftingService crafting = grid.getCraftingService();
        IActionSource source = submitSource == null ? IActionSource.ofMachine(this) : submitSource;
        try {
            // prepareBatch returns false while its futures run or after a failure; tick then waits
            // for the next call.
            if (strictPreflight && !checkedBatch && !prepareBatch(grid, crafting, source)) return;
            // Starting a calculation and polling it take separate ticks.
            if (calculation == null) {
                if (!crafting.isCraftable(item.getKey())) { stop(true); return; }
                planningGrid = grid;
                calculation = crafting.beginCraftingCalculation(owner.getLevel(), () -> source,
                        item.getKey(), item.getValue(), CalculationStrategy.REPORT_MISSING_ITEMS);
                return;
            }
            if (!calculation.isDone()) return;
            ICraftingPlan plan = calculation.get();
            // Cleared before use so each plan is acted on at most once.
            resetCalculation();
            // A simulation plan means ingredients are missing, so the whole queue fails with the
            // missing amounts.
            if (plan.simulation()) {
                Map<AEKey, Long> missing = new LinkedHashMap<>();
                collectMissing(plan, missing);
                failWithMissing(missing);
                return;
            }
            // Patterns are checked again in strict mode because they can be removed while a
            // calculation runs.
            if (strictPreflight && !missingPatterns(crafting, pending.keySet()).isEmpty()) {
                stop(true);
                return;
            }
            ICraftingSubmitResult result = crafting.submitJob(plan, this, null, false, source);
            if (result.successful() && result.link() != null) {
                if (attempt != null) attempt.submitted = true;
                link = result.link();
                pending.remove(item.getKey());
                owner.setChanged();
            } else if (result.errorCode() == CraftingSubmitErrorCode.NO_CPU_FOUND
                    || result.errorCode() == CraftingSubmitErrorCode.NO_SUITABLE_CPU_FOUND
                    || result.errorCode() == CraftingSubmitErrorCode.CPU_BUSY
                    || result.errorCode() == CraftingSubmitErrorCode.CPU_OFFLINE) {
                // Transient CPU state: keep the order and retry later.
                retryAt = owner.getLevel().getGameTime() + 40L;
            } else {
                // Any other submit error abandons the whole queue.
                stop(true);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            stop(true);
        } catch (ExecutionException | RuntimeException ignored) {
            // Any exception from planning or submission ends the queue as failed.
            stop(true);
        }
    }

    /**
     * Works over several ticks: the first call starts a calculation per pending stack, later calls
     * wait until all are done, then evaluate them together.
     */
    private boolean prepareBatch(IGrid grid, ICraftingService crafting, IActionSource source)
            throws ExecutionException, InterruptedException {
        if (preflight.isEmpty()) {
            if (!missingPatterns(crafting, pending.keySet()).isEmpty()) {
                stop(true);
                return false;
            }
            planningGrid = grid;
            pending.forEach((item, remaining) -> preflight.put(item,
                    crafting.beginCraftingCalculation(owner.getLevel(), () -> source,
                            item, remaining, CalculationStrategy.REPORT_MISSING_ITEMS)));
            return false;
        }
        if (preflight.values().stream().anyMatch(future -> !future.isDone())) return false;

        Map<AEKey, Long> missing = new LinkedHashMap<>();
        boolean simulated = false;
        // Missing items from every simulated plan are merged so the report covers the whole batch.
        for (Future<ICraftingPlan> future : preflight.values()) {
            ICraftingPlan plan = future.get();
            if (plan.simulation()) {
                simulated = true;
                collectMissing(plan, missing);
            }
        }
        if (simulated) {
            failWithMissing(missing);
            return false;
        }

        // Plans may each succeed alone yet together need more than is stored.
        if (attempt != null && attempt.checkSharedStock && preflight.size() > 1) {
            // Sums used amounts per key, saturating at Long.MAX_VALUE.
            Map<AEKey, Long> aggregate = new LinkedHashMap<>();
            for (Future<ICraftingPlan> future : preflight.values()) {
                for (Object2LongMap.Entry<AEKey> used : future.get().usedItems()) {
                    if (used.getLongValue() > 0L) {
                        aggregate.merge(used.getKey(), used.getLongValue(),
                                (left, right) -> left > Long.MAX_VALUE - right
                                        ? Long.MAX_VALUE : left + right);
                    }
                }
            }
            MEStorage storage = grid.getStorageService().getInventory();
            aggregate.forEach((what, required) -> {
                // A simulated extract measures stock, clamped to 0..required; two plans using 64
                // iron each against 100 stored give required 128, available 100, missing 28.
                long available = Math.clamp(storage.extract(what, required, Actionable.SIMULATE, source),
                        0L, required);
                if (available < required) missing.put(what, required - available);
            });
            if (!missing.isEmpty()) {
                failWithMissing(missing);
                return false;
            }
        }
        // The first stack's finished plan becomes calculation, so tick submits it next without
        // replanning; the other plans are dropped.
        calculation = preflight.values().iterator().next();
        preflight.clear();
        checkedBatch = true;
        return true;
    }

    /**
     * Adds each plan's positive missing amounts into the map, saturating at Long.MAX_VALUE.
     */
    private static void collectMissing(ICraftingPlan plan, Map<AEKey, Long> into) {
        for (Object2LongMap.Entry<AEKey> missing : plan.missingItems()) {
            if (missing.getLongValue() > 0L) into.merge(missing.getKey(), missing.getLongValue(),
                    (left, right) -> left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right);
        }
    }

    private void failWithMissing(Map<AEKey, Long> missing) {
        if (attempt != null) {
            // attempt gets immutable copies, while missingAmounts keeps an unmodifiable view of
            // this map.
            attempt.missingIngredients = List.copyOf(missing.keySet());
            attempt.missingAmounts = Map.copyOf(missing);
        }
        missingAmounts = Collections.unmodifiableMap(missing);
        stop(true);
    }
    /**
     * Cancels without interrupting running calculations and forgets the planning grid.
     */
    public void resetCalculation() {
        if (calculation != null) calculation.cancel(false);
        preflight.values().forEach(future -> future.cancel(false));
        preflight.clear();
        calculation = null;
        planningGrid = null;
    }

    public void cancel() {
        // Captured first because stop clears link; the job is cancelled afterwards only if still
        // running.
        ICraftingLink active = link;
        missingAmounts = Map.of();
        stop(false);
        if (active != null && !active.isDone() && !active.isCanceled()) active.cancel();
    }

    /**
     * error becomes failed, so callers can tell an aborted queue from one that was cancelled or
     * ran out.
     */
    private void stop(boolean error) {
        resetCalculation();
        pending.clear();
        link = null;
        submitSource = null;
        if (attempt != null) attempt.done = true;
        attempt = null;
        failed = error;
        owner.setChanged();
    }

    @Override public IGridNode getActionableNode() { return nodeSource.get(); }
    @Override public ImmutableSet<ICraftingLink> getRequestedJobs() {
        // Reports the link only while its job is still running.
        return link != null && !link.isDone() && !link.isCanceled() ? ImmutableSet.of(link) : ImmutableSet.of();
    }

    @Override
    public long insertCraftedItems(ICraftingLink caller, AEKey what, long amount, Actionable mode) {
        IGridNode node = getActionableNode();
        if (link == null || !link.getCraftingID().equals(caller.getCraftingID())
                || node == null || !node.isActive()) return 0L;
        if (amount <= 0L) return 0L;
        long accepted = delivery == null ? 0L
                : Math.clamp(delivery.insert(what, amount, mode), 0L, amount);
        if (accepted == amount) return accepted;
        long remaining = amount - accepted;
        return accepted + Math.clamp(node.getGrid().getStorageService().getInventory()
                .insert(what, remaining, mode, IActionSource.ofMachine(this)), 0L, remaining);
    }
    @Override public void jobStateChange(ICraftingLink changed) { owner.setChanged(); }

    /**
     * Calculations, retry time and attempt are not saved, so a reload restarts planning for the
     * first pending stack.
     */
    public void save(CompoundTag tag, HolderLookup.Provider lookup) {
        if (!pending.isEmpty()) tag.put("UpgradeOrderPending", FactoryAmounts.save(pending, lookup));
        if (link != null) {
            CompoundTag encoded = new CompoundTag();
            link.writeToNBT(encoded);
            tag.put("UpgradeOrderLink", encoded);
        }
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        load(tag, lookup, false);
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup, boolean allowResources) {
        resetCalculation();
        checkedBatch = false;
        missingAmounts = Map.of();
        pending.clear();
        // With allowResources false only item keys are restored; other resource keys are dropped.
        Map<AEKey, Long> loaded = FactoryAmounts.load(tag.getList("UpgradeOrderPending", Tag.TAG_COMPOUND), lookup);
        if (loaded != null) loaded.forEach((resource, remaining) -> {
            if (allowResources || resource instanceof AEItemKey) pending.put(resource, remaining);
        });
        CompoundTag encoded = tag.getCompound("UpgradeOrderLink");
        // The link is rebuilt only when the tag has a craftId UUID and req is true.
        link = encoded.hasUUID("craftId") && encoded.getBoolean("req") ? new CraftingLink(encoded, this) : null;
    }
}
