/*
 * Runs a tower's crafting queue: the provider built by provider() publishes the Patterns in the
 * tower's assemblies that match a tower recipe and turns accepted pushes into job tags. tick()
 * drives the work in order: republish patterns, return finished outputs and canceled inputs to
 * grid storage, then, when no round is running, wait briefly for more pushes and plan a round of
 * copies, pay its energy fee and advance time until the round completes. Job tags carry a Job
 * UUID, Recipe, Pattern, Inputs, Outputs, Copies and Active or Complete flags. The queue and round
 * state persist through the shared TowerOrders record.
 */
package com.zendetor.tower;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.factory.FactoryJobContext;
import com.zendetor.factory.FactoryRoundPlanner;
import com.zendetor.factory.ProcessingCraftingProvider;
import com.zendetor.processing.MachineTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Tower crafting engine.
 *
 * <p>Publishes the Patterns installed in the tower's assemblies, accepts jobs for them,
 * runs them in rounds and returns outputs or canceled inputs to the grid.</p>
 */
public final class TowerProcessor {
    /**
     * Shared saved record, used for cancellation checks and to flag a save after each state
     * change.
     */
    private final TowerOrders data;
    /**
     * Each entry is one job or one split piece of a job; pieces split by plan() keep the same Job
     * UUID, so cancelling one id covers all of them.
     */
    private final List<CompoundTag> jobs = new ArrayList<>();
    /**
     * Pairs the details handed to the grid with the tower recipe match the card was recognized as.
     */
    private record Published(IPatternDetails details, TowerRecipes.Match match) {}
    /**
     * Keyed by pattern item; find() and validated() resolve patterns only through this map, so a
     * job whose card is removed stops validating.
     */
    private Map<AEItemKey, Published> byDefinition = Map.of();
    private List<IPatternDetails> published = List.of();
    /**
     * Recipe list used by the last publish, compared by reference to detect a changed catalog.
     */
    private List<TowerRecipes.Entry> catalog;
    private boolean dirty = true;
    /**
     * Set when the published list changes, and cleared once the grid node is ready to receive a
     * provider update.
     */
    private boolean announce;
    /**
     * True only during flush(); the provider reports zero capacity meanwhile, so no job can be
     * appended while the list is being iterated.
     */
    private boolean settling;
    /**
     * Whether confirmImmersiveTowerWork has approved the current round; cleared when the grid is
     * missing or nothing is queued.
     */
    private boolean validatedRound;
    private static final int KINDS = 1;
    /**
     * KINDS when any published recipe is fluid-only, otherwise 0; passed to the round planner as
     * the count of bulk kinds.
     */
    private int bulkKinds;

    /**
     * Ticks of progress in the running round, kept between 0 and duration.
     */
    private int elapsed;
    /**
     * Length of the running round; 0 means no round is running.
     */
    private int duration;
    /**
     * Copies marked Active in the running round.
     */
    private int active;
    /**
     * Copies in jobs not yet complete, whether waiting or active; recomputed by recalculate().
     */
    private int queued;
    /**
     * Game times of the latest and earliest push since the last round started, Long.MIN_VALUE when
     * unset; tick() uses them to hold planning while pushes keep arriving.
     */
    private long lastAccepted = Long.MIN_VALUE;
    private long firstAccepted = Long.MIN_VALUE;
    /**
     * Cached display of the running round, rebuilt lazily and cleared whenever the active jobs
     * change.
     */
    private TaskView taskView;
    /**
     * Energy paid toward fee for the running round; it persists across ticks and is cleared only
     * when the round resets.
     */
    private double credit;
    /**
     * Display snapshot: the first active recipe id, the active copy count and the combined
     * outputs.
     */
    public record TaskView(String recipe, int copies, List<GenericStack> outputs) {
        public static final TaskView EMPTY = new TaskView("", 0, List.of());
    }
    /**
     * Energy due for the round; plan() raises it above ROUND_COST when the round runs more copies
     * than the base parallel would allow.
     */
    private double fee = FactoryEnergy.ROUND_COST;
    TowerProcessor(TowerOrders data) {
        this.data = data;
    }
    /**
     * Matches any job piece with this id, split pieces included.
     */
    boolean contains(UUID id) {
        return jobs.stream().anyMatch(tag -> id.equals(tag.getUUID("Job")));
    }

    boolean hasWork() {
        return !jobs.isEmpty();
    }

    /** Progress of the running round in thousandths. */
    public int progress() {
        // Example: elapsed 30 of duration 120 gives 30000 / 120 = 250.
        return duration == 0 ? 0 : Math.clamp(elapsed * 1000 / duration, 0, 1000);
    }

    public int duration() {
        return duration;
    }

    public TaskView activeRecipe(HolderLookup.Provider registries) {
        if (duration <= 0 || active <= 0) return TaskView.EMPTY;
        // Built once per round: the recipe is taken from the first active, non-canceled job, while
        // outputs are summed over every such job, saturating at Long.MAX_VALUE instead of
        // overflowing, and capped at OUTPUT_LIMIT keys.
        if (taskView == null) {
            String id = "";
            Map<AEKey, Long> aggregate = new LinkedHashMap<>();
            for (CompoundTag tag : jobs) {
                if (!tag.getBoolean("Active") || data.canceled(tag.getUUID("Job"))) continue;
                if (id.isEmpty()) id = tag.getString("Recipe");
                var outputs = FactoryAmounts.load(tag.getList("Outputs", Tag.TAG_COMPOUND), registries);
                if (outputs != null) outputs.forEach((key, amount) -> aggregate.merge(key, amount,
                        (left, right) -> right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right));
            }
            List<GenericStack> outputs = id.isEmpty() ? List.of() : aggregate.entrySet().stream()
                    .limit(TowerTaskDisplay.OUTPUT_LIMIT).map(entry -> new GenericStack(entry.getKey(), entry.getValue())).toList();
            // If every active job is canceled, the id stays empty and EMPTY is cached.
            taskView = id.isEmpty() ? TaskView.EMPTY : new TaskView(id, active, outputs);
        }
        return taskView;
    }

    public void invalidate() {
        dirty = true;
    }

    /**
     * Any role other than tower controller delegates every call to the mystic handler; the tower
     * engine is fetched afresh on each call.
     */
    public static ICraftingProvider provider(MultiblockDisplayBlockEntity be) {
        return new ProcessingCraftingProvider() {
            private TowerProcessor engine() {
                return be.towerProcessor();
            }

            @Override
            public List<IPatternDetails> getAvailablePatterns() {
                if (be.role() != MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER)
                    return be.mystic().getAvailablePatterns();
                TowerProcessor tower = engine();
                // Patterns are withheld until the multiblock is formed.
                return tower != null && be.formed() ? tower.published : List.of();
            }

            @Override
            public boolean isBusy() {
                return be.role() != MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER
                        ? be.mystic().isBusy() : freeCapacity() <= 0;
            }

            @Override
            public boolean pushPattern(IPatternDetails pattern, KeyCounter[] inputs) {
                if (be.role() != MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER)
                    return be.mystic().pushPattern(pattern, inputs);
                // A push counts only inside a crafting job context with a live link, whose
                // crafting id becomes the job UUID; each push is one copy.
                ICraftingLink link = FactoryJobContext.current();
                if (link == null || link.isCanceled()) return false;
                try {
                    return acceptBatch(pattern, FactoryAmounts.of(inputs), 1, link.getCraftingID());
                } catch (RuntimeException invalid) {
                    return false;
                }
            }

            @Override
            public long batchCapacity(IPatternDetails pattern) {
                TowerProcessor tower = engine();
                // Capacity is zero while the tower is unformed, its node is inactive, or a flush
                // is settling.
                if (tower == null || !be.formed() || !be.getMainNode().isActive() || tower.settling) return 0;
                TowerRecipes.Match match = tower.find(pattern);
                return match == null ? 0 : tower.capacity(be, match);
            }

            @Override
            public int freeCapacity() {
                TowerProcessor tower = engine();
                if (tower == null || !be.formed() || !be.getMainNode().isActive() || tower.settling) return 0;
                // Free room is the planner's total queue at the current parallel minus the copies
                // already queued, floored at 0.
                int queueCapacity = FactoryRoundPlanner.totalQueue(tower.parallel(be), 1, tower.bulkKinds) - tower.queued;
                return Math.max(0, queueCapacity);
            }

            @Override
            public boolean acceptBatch(IPatternDetails pattern, Map<AEKey, Long> inputs, long amount, UUID id) {
                TowerProcessor tower = engine();
                // Rejects canceled ids and amounts above current capacity; because capacity is an
                // int, the cast below cannot wrap.
                if (tower == null || id == null || tower.data.canceled(id) || amount <= 0
                        || amount > batchCapacity(pattern)) return false;
                return tower.accept(be, pattern, inputs, (int) amount, id);
            }
        };
    }

    private TowerRecipes.Match find(IPatternDetails pattern) {
        // Patterns are looked up by their definition item, so only published cards resolve.
        var published = pattern == null ? null : byDefinition.get(pattern.getDefinition());
        return published == null ? null : published.match();
    }

    private static int multiplier(TowerRecipes.Match match) {
        // Recipes whose input and output keys are all fluids get 1000; everything else gets 1.
        return match.inputs().keySet().stream().allMatch(AEFluidKey.class::isInstance)
                && match.outputs().keySet().stream()
                        .allMatch(AEFluidKey.class::isInstance) ? 1000 : 1;
    }

    private int parallel(MultiblockDisplayBlockEntity be) {
        return FactoryRoundPlanner.acceleratedParallel(be.towerParallel(),
                MachineTime.requestedRate(be), be.towerDuration());
    }

    private int capacity(MultiblockDisplayBlockEntity be, TowerRecipes.Match match) {
        String recipe = match.entry().id().toString();
        // Reserved counts the not-yet-complete copies of this recipe, active ones included.
        int reserved = jobs.stream().filter(tag -> !tag.getBoolean("Complete"))
                .filter(tag -> recipe.equals(tag.getString("Recipe")))
                .mapToInt(tag -> tag.getInt("Copies")).sum();
        // Takes the tighter of free total room and free per-recipe room; e.g. total queue 16 with
        // 6 queued gives 10, recipe queue 5 with 4 reserved gives 1, so capacity is 1.
        return Math.max(0, Math.min(
                FactoryRoundPlanner.totalQueue(parallel(be), 1, bulkKinds) - queued,
                FactoryRoundPlanner.recipeQueue(parallel(be), 1, multiplier(match)) - reserved));
    }

    private boolean accept(MultiblockDisplayBlockEntity be, IPatternDetails pattern,
            Map<AEKey, Long> inputs, int quantity, UUID id) {
        // Only server levels accept jobs, since registry access and game time come from them.
        if (!(be.getLevel() instanceof ServerLevel level)) return false;
        TowerRecipes.Match match = find(pattern);
        try {
            // The pushed inputs must equal the recipe inputs times the quantity exactly; anything
            // else is refused.
            if (match == null
                    || !inputs.equals(FactoryAmounts.multiply(match.inputs(), quantity))) return false;
            HolderLookup.Provider registries = level.registryAccess();
            CompoundTag job = new CompoundTag();
            job.putUUID("Job", id);
            job.putString("Recipe", match.entry().id().toString());
            job.put("Pattern", pattern.getDefinition().toTagGeneric(registries));
            job.put("Inputs", FactoryAmounts.save(inputs, registries));
            // Outputs are stored already scaled, so completion returns them without consulting the
            // recipe again.
            job.put("Outputs", FactoryAmounts.save(FactoryAmounts.multiply(match.outputs(), quantity), registries));
            job.putInt("Copies", quantity);
            append(job);
            queued += quantity;
            // firstAccepted opens a batching window and is set once per window; both stamps clear
            // when a round starts.
            if (firstAccepted == Long.MIN_VALUE) firstAccepted = level.getGameTime();
            lastAccepted = level.getGameTime();
            data.setDirty();
            return true;
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            return false;
        }
    }

    private void append(CompoundTag job) {
        jobs.add(job);
    }

    /** Recognize each installed card either as a tower recipe or as a rejected Pattern. */
    private void publish(MultiblockDisplayBlockEntity be, ServerLevel level) {
        // An unformed tower publishes against an empty catalog, so every card is rejected.
        var current = be.formed() ? TowerRecipes.entries(level) : List.<TowerRecipes.Entry>of();
        // Republishes only after invalidate() or when TowerRecipes.entries returns a different
        // list object.
        if (!dirty && catalog == current) return;
        dirty = false;
        catalog = current;
        var valid = new LinkedHashMap<AEItemKey, Published>();
        var best = new HashMap<String, Integer>();
        var invalid = new HashSet<AEItemKey>();
        for (var source : be.immersiveTowerAssemblies()) {
            InternalInventory patterns = source.getTerminalPatternInventory();
            long unreadable = 0;
            // Each rejected slot sets its bit in a long mask, which setMysticIllegalSlots receives
            // per assembly.
            for (int slot = 0; slot < 36; slot++) {
                ItemStack stack = patterns.getStackInSlot(slot);
                if (stack.isEmpty()) continue;
                AEItemKey key = AEItemKey.of(stack);
                // A card already accepted from an earlier slot or assembly is skipped without
                // being flagged, so duplicates publish once.
                if (valid.containsKey(key)) continue;
                if (invalid.contains(key)) {
                    unreadable |= 1L << slot;
                    continue;
                }
                var previous = byDefinition.get(key);
                IPatternDetails decoded = decode(key, level);
                TowerRecipes.Match match = TowerRecipes.match(current, decoded);
                if (match == null) {
                    invalid.add(key);
                    unreadable |= 1L << slot;
                    continue;
                }
                // A key that was already published keeps its previous details object, so with
                // unchanged cards the new list equals the old one and no update is announced.
                valid.put(key, new Published(previous == null ? decoded : previous.details(), match));
                // Keeps the largest multiplier seen for each recipe id.
                best.merge(match.entry().id().toString(), multiplier(match), Math::max);
            }
            source.setMysticIllegalSlots(unreadable);
        }
        List<IPatternDetails> next = valid.values().stream().map(Published::details).toList();
        if (!published.equals(next)) announce = true;
        published = next;
        byDefinition = valid;
        bulkKinds = best.values().stream().anyMatch(value -> value > 1) ? KINDS : 0;
    }

    private static IPatternDetails decode(AEItemKey stack, ServerLevel level) {
        try {
            return PatternDetailsHelper.decodePattern(stack, level);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    public void tick(MultiblockDisplayBlockEntity be, ServerLevel level) {
        publish(be, level);
        // Announcement waits for a ready node, so a change made while offline is announced later.
        if (announce && be.getMainNode().isReady()) {
            announce = false;
            ICraftingProvider.requestUpdate(be.getMainNode());
        }
        IGrid grid = be.immersiveTowerGrid();
        // Without a grid nothing can be returned or paid, so the round waits and must be confirmed
        // again.
        if (grid == null) {
            validatedRound = false;
            return;
        }
        IActionSource source = IActionSource.ofMachine(be);
        HolderLookup.Provider registries = level.registryAccess();
        // Returning first also refreshes queued before the planning checks.
        flush(grid, source, registries);
        if (!be.formed() || queued == 0) {
            validatedRound = false;
            return;
        }
        // No new round starts and none advances until every completed job's outputs are fully
        // inserted into storage.
        if (jobs.stream().anyMatch(tag -> tag.getBoolean("Complete"))) return;
        if (duration == 0) {
            long now = level.getGameTime();
            int fullQueue = FactoryRoundPlanner.maximumRoundSize(
                    parallel(be), 1, bulkKinds);
            // While the round still has room, planning waits as long as the first push is under 8
            // ticks old and the latest under 4; e.g. pushes at 100 and 103 hold planning at 105,
            // but at 108 the first is 8 ticks old and planning proceeds.
            if (queued < fullQueue && firstAccepted != Long.MIN_VALUE && now - firstAccepted < 8L && now - lastAccepted < 4L) return;
            // Planning needs the tower's work confirmation unless the current round was already
            // approved.
            if (!validatedRound && !be.confirmImmersiveTowerWork()) return;
            int claimed = plan(be, level);
            // When nothing is claimable (all canceled, invalid or complete), the queue stays idle.
            if (claimed == 0) return;
            duration = be.towerDuration();
            active = claimed;
            taskView = null;
            lastAccepted = Long.MIN_VALUE;
            firstAccepted = Long.MIN_VALUE;
            validatedRound = true;
            data.setDirty();
        } else if (!validatedRound) {
            if (!be.confirmImmersiveTowerWork()) return;
            validatedRound = true;
        }
        // Stops without paying if no job is active or any active job no longer matches a published
        // card with consistent amounts.
        if (jobs.stream().noneMatch(tag -> tag.getBoolean("Active"))
                || jobs.stream().anyMatch(tag -> tag.getBoolean("Active") && valid(tag, level) == null)) return;
        // The round only advances once its energy fee has been paid in full.
        credit = FactoryEnergy.pay(FactoryEnergy.source(grid, source), credit, fee);
        data.setDirty();
        // The small tolerance keeps floating-point shortfall from blocking a fully paid round.
        if (credit + 1.0e-6 < fee) return;
        elapsed = MachineTime.advance(be.getBlockPos(), elapsed, duration);
        if (elapsed < duration) return;
        // Finished jobs drop their inputs and become Complete, so flush returns their outputs
        // instead.
        for (CompoundTag tag : jobs) if (tag.getBoolean("Active")) {
            tag.remove("Active");
            tag.remove("Inputs");
            tag.putBoolean("Complete", true);
        }
        MachineTime.completed(active);
        recalculate();
        resetRound();
        // The second flush returns the new outputs in the same tick.
        flush(grid, source, registries);
    }

    /**
     * Job indices stay aligned across claims, ids and amounts, with a null id for each job that
     * cannot run, so the planner's index-to-quantity map refers back to jobs.
     */
    private int plan(MultiblockDisplayBlockEntity be, ServerLevel level) {
        var claims = new ArrayList<TowerRecipes.Match>();
        var ids = new ArrayList<String>();
        var amounts = new ArrayList<Integer>();
        var limits = new HashMap<String, Integer>();
        for (CompoundTag tag : jobs) {
            TowerRecipes.Match match = !tag.getBoolean("Complete")
                    && !data.canceled(tag.getUUID("Job")) ? valid(tag, level) : null;
            claims.add(match);
            ids.add(match == null ? null : match.entry().id().toString());
            // The per-recipe limit passed to the planner is that recipe's multiplier.
            if (match != null) limits.put(match.entry().id().toString(), multiplier(match));
            amounts.add(tag.getInt("Copies"));
        }
        // Select this round's copies at the accelerated parallel; the fee scales
        // with how far that exceeds the base parallel.
        int baseParallel = be.towerParallel();
        int tickTarget = be.towerDuration();
        int request = MachineTime.parallel(be.getBlockPos(), baseParallel, tickTarget);
        var taken = FactoryRoundPlanner.select(ids, amounts, request, 1, limits);
        HolderLookup.Provider registries = level.registryAccess();
        int total = 0;
        var reservations = new ArrayList<CompoundTag>();
        for (int index = 0; index < jobs.size(); index++) {
            CompoundTag tag = jobs.get(index);
            int quantity = taken.getOrDefault(index, 0);
            // Jobs the planner skipped are kept unchanged.
            if (quantity == 0) {
                reservations.add(tag);
                continue;
            }
            TowerRecipes.Match match = claims.get(index);
            int remainder = tag.getInt("Copies") - quantity;
            // A partly taken job splits: the remainder stays waiting as a copy placed just before
            // the active piece, and both get rescaled amounts.
            if (remainder > 0) {
                CompoundTag waiting = tag.copy();
                setAmounts(waiting, match, remainder, registries);
                reservations.add(waiting);
            }
            setAmounts(tag, match, quantity, registries);
            tag.putBoolean("Active", true);
            reservations.add(tag);
            total += quantity;
        }
        // Rebuilding the list keeps split pieces in queue order.
        jobs.clear();
        jobs.addAll(reservations);
        int baseline = FactoryRoundPlanner.select(ids, amounts,
                baseParallel, 1, limits).values().stream().mapToInt(Integer::intValue).sum();
        // Example: 12 copies selected against a base-parallel selection of 4 gives three times
        // ROUND_COST; at or below the baseline it stays ROUND_COST, and a baseline of 0 divides by
        // 1.
        fee = FactoryEnergy.ROUND_COST * Math.max(1.0, (double) total / Math.max(1, baseline));
        return total;
    }

    private static void setAmounts(CompoundTag job, TowerRecipes.Match match, int quantity,
            HolderLookup.Provider registries) {
        job.putInt("Copies", quantity);
        job.put("Inputs", FactoryAmounts.save(FactoryAmounts.multiply(match.inputs(), quantity), registries));
        job.put("Outputs", FactoryAmounts.save(FactoryAmounts.multiply(match.outputs(), quantity), registries));
    }

    private TowerRecipes.Match valid(CompoundTag job, ServerLevel level) {
        try {
            // Any exception while decoding or comparing counts as invalid.
            return validated(job, level);
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    private TowerRecipes.Match validated(CompoundTag job, ServerLevel level) {
        // A job is valid only while its pattern item is still published, its copy count is
        // positive, and its stored inputs and outputs equal the current match scaled by that
        // count.
        AEKey key = AEKey.fromTagGeneric(level.registryAccess(), job.getCompound("Pattern"));
        if (!(key instanceof AEItemKey item)) return null;
        var published = byDefinition.get(item);
        if (published == null) return null;
        TowerRecipes.Match match = published.match();
        int quantity = job.getInt("Copies");
        if (quantity <= 0) return null;
        var inputs = FactoryAmounts.multiply(match.inputs(), quantity);
        if (!inputs.equals(FactoryAmounts.load(job.getList("Inputs", Tag.TAG_COMPOUND), level.registryAccess()))) return null;
        var outputs = FactoryAmounts.multiply(match.outputs(), quantity);
        return outputs.equals(FactoryAmounts.load(job.getList("Outputs", Tag.TAG_COMPOUND),
                level.registryAccess())) ? match : null;
    }

    private void flush(IGrid grid, IActionSource source, HolderLookup.Provider registries) {
        // Complete jobs return their Outputs and canceled jobs their Inputs; partial inserts write
        // the remainder back, so the rest is retried on later passes.
        MEStorage storage = grid.getStorageService().getInventory();
        boolean changed = false;
        boolean stoppedActive = false;
        settling = true;
        try {
        for (var job = jobs.iterator(); job.hasNext();) {
            CompoundTag tag = job.next();
            boolean complete = tag.getBoolean("Complete");
            if (!complete && !data.canceled(tag.getUUID("Job"))) continue;
            String field = complete ? "Outputs" : "Inputs";
            var stored = FactoryAmounts.load(tag.getList(field, Tag.TAG_COMPOUND), registries);
            // Amount lists that cannot be read are left in place.
            if (stored == null) continue;
            // A job being returned no longer belongs to the running round.
            if (tag.getBoolean("Active")) {
                tag.remove("Active");
                stoppedActive = true;
                changed = true;
            }
            var remaining = stored.entrySet().iterator();
            while (remaining.hasNext()) {
                var entry = remaining.next();
                long requested = entry.getValue();
                long done = Math.clamp(storage.insert(entry.getKey(), requested,
                        Actionable.MODULATE, source), 0, requested);
                if (done == 0) continue;
                changed = true;
                if (done == requested) remaining.remove();
                else entry.setValue(requested - done);
                // Persists the remaining amounts after each partial or full insert.
                tag.put(field, FactoryAmounts.save(stored, registries));
            }
            // A job leaves the queue only once everything it owed has been returned.
            if (stored.isEmpty()) {
                job.remove();
                changed = true;
            }
        }
        } finally {
            settling = false;
            // Recount the running round only after the whole return pass.
            if (stoppedActive) {
                // Canceled active jobs shrink the running round; if none remain, the round resets.
                taskView = null;
                active = jobs.stream().filter(tag -> tag.getBoolean("Active"))
                        .mapToInt(tag -> tag.getInt("Copies")).sum();
                if (active == 0) resetRound();
            }
            if (changed) {
                recalculate();
                data.setDirty();
                // After removals, cancellations whose jobs no tower holds any more are pruned.
                data.prune();
            }
        }
    }

    private void recalculate() {
        // Waiting and active copies count; Complete ones only await return.
        queued = jobs.stream().filter(tag -> !tag.getBoolean("Complete"))
                .mapToInt(tag -> tag.getInt("Copies")).sum();
    }

    private void resetRound() {
        // Clears every round field and restores the base fee; queued jobs are untouched.
        active = 0;
        duration = 0;
        elapsed = 0;
        credit = 0;
        fee = FactoryEnergy.ROUND_COST;
        taskView = null;
        data.setDirty();
    }

    CompoundTag save() {
        CompoundTag root = new CompoundTag();
        var list = new ListTag();
        // Jobs are copied, so later edits to the live list do not change the saved tag.
        jobs.forEach(tag -> list.add(tag.copy()));
        root.put("Jobs", list);
        root.putInt("Duration", duration);
        root.putInt("Elapsed", elapsed);
        root.putDouble("Credit", credit);
        root.putDouble("Fee", fee);
        return root;
    }

    void load(CompoundTag root) {
        taskView = null;
        jobs.clear();
        for (Tag value : root.getList("Jobs", Tag.TAG_COMPOUND)) {
            // Drops entries without a Job UUID or with no copies.
            if (value instanceof CompoundTag tag && tag.hasUUID("Job")
                    && tag.getInt("Copies") > 0) jobs.add(tag.copy());
        }
        recalculate();
        active = jobs.stream().filter(tag -> tag.getBoolean("Active"))
                .mapToInt(tag -> tag.getInt("Copies")).sum();
        // Duration is kept only when active jobs exist and is clamped to 1..160 ticks; elapsed is
        // bounded by duration, fee is at least ROUND_COST, and credit is bounded by fee.
        duration = active == 0 ? 0 : Math.clamp(root.getInt("Duration"), 1, 160);
        elapsed = Math.clamp(root.getInt("Elapsed"), 0, duration);
        fee = Math.max(FactoryEnergy.ROUND_COST, root.getDouble("Fee"));
        credit = Math.clamp(root.getDouble("Credit"), 0, fee);
    }

}
