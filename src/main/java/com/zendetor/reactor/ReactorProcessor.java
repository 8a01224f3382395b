/*
 * Runs the reactor's queue of processing jobs for an AE2 crafting network. It advertises the
 * installed processing patterns, accepts pushed batches of inputs, runs timed rounds that charge
 * grid energy, and returns finished outputs or canceled inputs to grid storage. Work is an
 * ordered, run-length list of batches, each an NBT tag plus a copy count. The counters queued,
 * active, recipeCounts and jobCounts must stay in step with that list, through pushBatch's
 * increments or a full reindex. Each tick refreshes patterns, flushes finished or canceled
 * batches, validates and selects a round, pays for it, advances time, then marks the active
 * batches complete and flushes again.
 */
package com.zendetor.reactor;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.crafting.pattern.AEProcessingPattern;

import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.ReactorPatternBlockEntity;
import com.zendetor.ReactorUpgradeCards;
import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.factory.FactoryJobContext;
import com.zendetor.factory.FactoryRoundPlanner;
import com.zendetor.integration.FactoryFluxEnergy;
import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;

public final class ReactorProcessor {
    /**
     * Set once checkProcessingStart has rescanned the structure and found the formation unchanged.
     * It is cleared when the queue empties, on an UNFORMED pause and on load, so the next
     * processing run rescans exactly once.
     */
    private boolean processingStructureChecked;
    /**
     * Fee used for a batch with no stored RoundFee. It is also the FE amount inserted back after a
     * native-fuel round, and a base fee equal to it selects pay rather than payNative.
     */
    private static final long FUEL_ROUND_FE = 8_000;

    /**
     * Status codes returned by state(); pause stores one of these as the reason.
     */
    public static final int IDLE = 0, WORKING = 1, OFFLINE = 2, NO_POWER = 3,
            CHEMICAL_MISSING = 4, RECIPE_CHANGED = 5,
            OUTPUT_FULL = 6, UNFORMED = 7;

    private final ReactorProcessingData data;
    /**
     * One run of identical batches. The tag holds the persisted fields (Job, Pattern, Inputs,
     * Outputs, Display, Recipe and the Active, Complete, RoundFee and NativeFuel flags), and
     * copies is how many identical executions the run stands for. Job and recipe are read once
     * here so reindex need not reparse the tag.
     */
    private static final class Work {
        final CompoundTag tag;
        final UUID job;
        final String recipe;
        int copies;
        Work(CompoundTag tag, int copies) {
            this.tag = tag;
            this.job = tag.getUUID("Job");
            this.recipe = tag.getString("Recipe");
            this.copies = copies;
        }
    }
    /**
     * Order matters: rounds split tasks in place, and flush hands accepted amounts to batches in
     * this order.
     */
    private final List<Work> work = new ArrayList<>();
    /**
     * Copies queued per recipe id, used by recipeCapacity to enforce the per-recipe limit.
     */
    private final Map<String, Integer> recipeCounts = new LinkedHashMap<>();
    /**
     * Copies queued per crafting job; containsJob reads its keys.
     */
    private final Map<UUID, Integer> jobCounts = new LinkedHashMap<>();
    /**
     * queued is the total copies across all work; active is the number of copies flagged Active in
     * the current round.
     */
    private int queued, active;
    /**
     * Installed pattern definitions that decoded and matched a recipe, keyed by definition item;
     * only these are advertised or accepted.
     */
    private Map<AEItemKey, IPatternDetails> available = new LinkedHashMap<>();
    private Set<ResourceLocation> machines = Set.of();
    private List<AEItemKey> installed = List.of();
    private ReactorControllerBlockEntity advertisedHost;
    private final Set<ReactorControllerBlockEntity> pendingProviderUpdates = new LinkedHashSet<>();
    /**
     * refreshed is the game time of the last full refresh and generation is the recipe generation
     * seen then. lastTick stops tick and drainLegacy from running twice in one game tick.
     */
    private long refreshed = Long.MIN_VALUE, generation = -1, lastTick = Long.MIN_VALUE;
    private Set<AEItemKey> illegalPatterns = Set.of();
    /**
     * Compared by identity with the recipe manager's collection, so a recipe reload forces a
     * rebuild.
     */
    private Object loadedRecipes;
    /**
     * Game time of the last accepted push. A new round waits while pushes are under 5 ticks old.
     */
    private long lastAccepted = Long.MIN_VALUE;
    /**
     * Memoized recipe match per pattern definition, including a null result for no match. It is
     * cleared whenever installed patterns, machines or recipes change.
     */
    private Map<AEItemKey, ReactorRecipes.Match> matches = new LinkedHashMap<>();
    private int bulkRecipeKinds;
    /**
     * roundParallel and roundKinds hold the settings the current round started with; a mismatch
     * with the upgrade cards restarts the round. illegal counts installed patterns that failed to
     * decode or match.
     */
    private int elapsed, duration, roundParallel, roundKinds, state, illegal, chemicalPaused;
    /**
     * Energy already paid toward the current round. It is carried across ticks and persisted as
     * PaidAE.
     */
    private double credit;
    /**
     * Fee multiplier of at least 1, applied when a round runs more copies than the base parallel.
     */
    private double roundTimeFactor = 1;
    /**
     * Forces every queued task to be re-validated on the next tick.
     */
    private boolean validationRequired = true;
    /**
     * Cached result of display; set to null whenever work or cancellations change.
     */
    private List<GenericStack> displayCache;
    public ReactorProcessor(ReactorProcessingData data) { this.data = data; }

    public boolean hasWork() { return !work.isEmpty(); }
    public boolean containsJob(UUID job) { return jobCounts.containsKey(job); }
    public void cancellationChanged() { displayCache = null; }
    public int state() { return state; }
    public int illegal() { return illegal; }
    public int chemicalPaused() { return chemicalPaused; }
    public int queued() { return queued; }
    public int activeCount() { return active; }
    /**
     * Per-mille progress: for example, elapsed 30 of duration 120 gives 250.
     */
    public int progress() { return duration > 0 ? Math.clamp(elapsed * 1000 / duration, 0, 1000) : 0; }

    /**
     * Only the host controller of a formed structure advertises patterns; any other controller
     * gets an empty list.
     */
    public List<IPatternDetails> patterns(ReactorControllerBlockEntity owner) {
        refresh(owner);
        return host(owner) == owner && owner.isFormed() ? List.copyOf(available.values()) : List.of();
    }

    /**
     * Busy when unformed, when this controller is not the host, or when the total queue is full.
     */
    public boolean busy(ReactorControllerBlockEntity owner) {
        return !owner.isFormed() || host(owner) != owner || queued >= capacity(owner);
    }

    /**
     * AE2 provider entry point: one pattern push, tied to the crafting job in FactoryJobContext.
     * Any runtime failure is reported as a rejection.
     */
    public boolean push(ReactorControllerBlockEntity owner, IPatternDetails pattern, KeyCounter[] inputs) {
        var job = FactoryJobContext.current();
        if (job == null || job.isCanceled()) return false;
        try { return pushBatch(owner, pattern, FactoryAmounts.of(inputs), 1, job.getCraftingID()); }
        catch (RuntimeException e) { return false; }
    }

    /**
     * units is how many recipe executions one push of the requested pattern stands for.
     */
    private record BatchRecipe(IPatternDetails pattern, ReactorRecipes.Match match, long units) {}
    /**
     * Looks up the installed pattern by the requested definition. The requested outputs must use
     * exactly the match's keys, and each must be the same whole multiple of the recipe amount. For
     * a recipe giving 2 A + 1 B, a request of 6 A + 3 B yields 3 units, while 6 A + 2 B yields
     * null.
     */
    private BatchRecipe batchRecipe(ReactorControllerBlockEntity owner, IPatternDetails requested) {
        refresh(owner);
        if (requested == null || busy(owner)) return null;
        IPatternDetails pattern = available.get(requested.getDefinition());
        if (pattern == null) return null;
        var match = cachedMatch(owner, pattern, null);
        if (match == null) return null;
        var requestedOutputs = FactoryAmounts.of(requested.getOutputs());
        if (!requestedOutputs.keySet().equals(match.outputs().keySet())) return null;
        long units = 0;
        for (var output : match.outputs().entrySet()) {
            long amount = requestedOutputs.get(output.getKey());
            long base = output.getValue();
            if (amount % base != 0 || amount / base < 1) return null;
            if (units != 0 && units != amount / base) return null;
            units = amount / base;
        }
        return units > 0 ? new BatchRecipe(pattern, match, units) : null;
    }

    /**
     * Number of whole pattern pushes that still fit, rounded down; for example, 10 free executions
     * with 3 units per push gives 3. Failures count as no room.
     */
    public long batchCapacity(ReactorControllerBlockEntity owner, IPatternDetails pattern) {
        try {
            var batch = batchRecipe(owner, pattern);
            return batch == null ? 0 : recipeCapacity(owner, batch) / batch.units();
        } catch (RuntimeException e) { return 0; }
    }

    /**
     * Free executions for this recipe: the smaller of total free queue space and the room left
     * under the recipe's own limit, which depends on its parallel multiplier. It never goes below
     * zero.
     */
    private int recipeCapacity(ReactorControllerBlockEntity owner, BatchRecipe batch) {
        int queuedForRecipe = recipeCounts.getOrDefault(batch.match().recipe(), 0);
        return Math.max(0, Math.min(
                capacity(owner) - queued,
                maximumRecipeQueue(owner, batch.match().parallelMultiplier()) - queuedForRecipe));
    }

    /**
     * Free space for a recipe with multiplier 1, capped by total free queue space.
     */
    public int freeCapacity(ReactorControllerBlockEntity owner) {
        return busy(owner) ? 0 : Math.min(maximumRecipeQueue(owner, 1), capacity(owner) - queued);
    }

    /**
     * copies counts pattern pushes and is converted to recipe executions. Inputs must equal the
     * per-execution inputs times that count exactly. The tag stores Inputs and Outputs per single
     * execution, and the copy count carries the multiplicity.
     */
    public boolean pushBatch(ReactorControllerBlockEntity owner, IPatternDetails requested,
                             Map<AEKey, Long> inputs, long copies, UUID job) {
        if (job == null || data.canceled(job) || copies < 1) return false;
        BatchRecipe batch;
        long jobCopies;
        try {
            var formation = owner.formation();
            // validStructure may rescan; if the formation differs afterwards, the push is refused
            // rather than queued against a changed structure.
            if (!validStructure(owner) || !Objects.equals(formation, owner.formation())) return false;
            batch = batchRecipe(owner, requested);
            if (batch == null) return false;
            // multiplyExact throws on overflow, and the catch turns that into a rejection.
            jobCopies = Math.multiplyExact(copies, batch.units());
            if (jobCopies > recipeCapacity(owner, batch)
                    || !inputs.equals(FactoryAmounts.multiply(batch.match().inputs(), jobCopies))) return false;
        } catch (RuntimeException e) { return false; }
        var registries = owner.getLevel().registryAccess();
        var stored = new CompoundTag();
        stored.putUUID("Job", job);
        stored.put("Pattern", batch.pattern().getDefinition().toTagGeneric(registries));
        stored.put("Inputs", FactoryAmounts.save(batch.match().inputs(), registries));
        stored.put("Outputs", FactoryAmounts.save(batch.match().outputs(), registries));
        stored.put("Display", GenericStack.writeTag(registries, batch.pattern().getPrimaryOutput()));
        stored.putString("Recipe", batch.match().recipe());
        // The cast keeps the value because jobCopies was already checked against recipeCapacity,
        // which is an int.
        int integerCopies = (int) jobCopies;
        append(work, stored, integerCopies);
        queued += integerCopies;
        recipeCounts.merge(batch.match().recipe(), integerCopies, Integer::sum);
        jobCounts.merge(job, integerCopies, Integer::sum);
        displayCache = null;
        lastAccepted = owner.getLevel().getGameTime();
        data.setDirty();
        return true;
    }

    public void tick(ReactorControllerBlockEntity owner) {
        if (!(owner.getLevel() instanceof ServerLevel level)) return;
        var host = host(owner);
        // Only the host, or the owner itself when there is no host, processes the queue; other
        // controllers return here.
        if (host != null && host != owner) return;
        long gameTime = level.getGameTime();
        // Runs at most once per game tick, however many callers there are.
        if (lastTick == gameTime) return;
        lastTick = gameTime;
        refresh(owner);
        // Sends any update requests refresh just queued, so AE2 re-reads the pattern lists.
        publishProviderUpdates();
        IGrid grid = host == null ? null : host.getMainNode().getGrid();
        IActionSource source = IActionSource.ofMachine(host == null ? owner : host);

        // A canceled batch inside the running round invalidates the whole round.
        boolean activeRoundInvalid = false;
        for (var task : work) {
            if (task.tag.getBoolean("Active") && canceled(task)) {
                activeRoundInvalid = true;
                break;
            }
        }
        // Every Active flag is cleared. Credit is kept only if non-canceled batches were also in
        // the round, so it can count toward the next round.
        if (activeRoundInvalid) {
            boolean remainsActive = work.stream()
                    .anyMatch(task -> task.tag.getBoolean("Active") && !canceled(task));
            resetProgress();
            clearActive();
            if (!remainsActive) credit = 0;
            validationRequired = true;
            displayCache = null;
            data.setDirty();
        }

        var registries = level.registryAccess();
        // Flushing before the empty check lets returned outputs and canceled inputs free queue
        // space this tick.
        if (grid != null) flush(grid, source, registries);
        if (!hasWork()) {
            processingStructureChecked = false;
            state = IDLE;
            elapsed = 0;
            credit = 0;
            return;
        }
        if (!owner.isFormed() || !validStructure(owner)) {
            pause(UNFORMED); return;
        }
        if (grid == null) {
            pause(OFFLINE); return;
        }

        // A Complete batch still in the list means storage refused some outputs, so nothing new
        // starts until flush delivers them.
        if (work.stream().anyMatch(task -> task.tag.getBoolean("Complete"))) {
            pause(OUTPUT_FULL);
            return;
        }

        int nextDuration = ReactorUpgradeCards.durationTicks(owner);
        int nextParallel = ReactorUpgradeCards.parallel(owner);
        int nextKinds = kindSlots(owner);
        // A change to the upgrade cards mid-round drops progress and the active selection, and the
        // round is re-planned with the new values.
        if (duration != nextDuration || roundParallel != nextParallel || roundKinds != nextKinds) {
            resetProgress();
            clearActive();
            duration = nextDuration;
            roundParallel = nextParallel;
            roundKinds = nextKinds;
            validationRequired = true;
            displayCache = null;
            data.setDirty();
        }
        // Builds lists indexed like work: a recipe id or null for each task (null when canceled,
        // complete or invalid), and its copy count.
        if (activeCount() == 0 || validationRequired) {
            var recipes = new ArrayList<String>();
            var copies = new ArrayList<Integer>();
            var multipliers = new LinkedHashMap<String, Integer>();
            var validations = new LinkedHashMap<ValidationKey, Validated>();
            boolean missingChemical = false, changed = false, invalidActive = false;
            boolean hadActive = activeCount() > 0;
            for (var task : work) {
                var tag = task.tag;
                copies.add(task.copies);
                if (canceled(task) || tag.getBoolean("Complete")) {
                    recipes.add(null);
                    continue;
                }
                var key = new ValidationKey(tag.getCompound("Pattern"),
                        tag.getList("Inputs", Tag.TAG_COMPOUND),
                        tag.getList("Outputs", Tag.TAG_COMPOUND));
                // Tasks with the same pattern, inputs and outputs share one validate result.
                var report = validations.computeIfAbsent(key, ignored -> validate(owner, tag, registries));
                boolean invalid = report.recipe() == null;
                invalidActive |= tag.getBoolean("Active") && invalid;
                missingChemical |= report.missing();
                // Invalid for a reason other than a missing chemical, which maps to
                // RECIPE_CHANGED.
                changed |= invalid && !report.missing();
                recipes.add(report.recipe());
                if (!invalid) {
                    multipliers.put(report.recipe(), report.multiplier());
                    // Stores the validated fee and native-fuel flag on the tag, so fee selection
                    // and the completion step can read them and they survive save and load.
                    if (!tag.contains("RoundFee") || tag.getDouble("RoundFee") != report.energy()) {
                        tag.putDouble("RoundFee", report.energy());
                        data.setDirty();
                    }
                    if (tag.getBoolean("NativeFuel") != report.nativeFuel()) {
                        if (report.nativeFuel()) tag.putBoolean("NativeFuel", true); else tag.remove("NativeFuel");
                        data.setDirty();
                    }
                }
            }
            // An active batch that no longer validates cancels the running round, and a new one is
            // selected below.
            if (hadActive && invalidActive) {
                resetProgress();
                clearActive();
                hadActive = false;
                displayCache = null;
                data.setDirty();
            }
            if (!hadActive) {
                // A selection whose time factor exceeds 1 is allowed only if energy can cover the
                // scaled fee. Selections at or below the base parallel are always allowed.
                int accelerated = FactoryRoundPlanner.acceleratedParallel(
                        nextParallel, MachineTime.rate(), nextDuration);
                var energySource = FactoryEnergy.source(grid, source);
                var selected = FactoryRoundPlanner.selectAffordable(
                        recipes, copies, nextParallel, accelerated, nextKinds, multipliers,
                        selection -> {
                            double factor = timeFactor(selection, nextParallel);
                            return factor <= 1 || FactoryEnergy.canPay(
                                    energySource, credit, selectedFee(selection) * factor);
                        });
                // Nothing can start. The reason is chosen in the order missing chemical, then
                // recipe changed, then output full.
                if (selected.isEmpty()) {
                    pause(missingChemical ? CHEMICAL_MISSING :
                            changed ? RECIPE_CHANGED : OUTPUT_FULL);
                    return;
                }
                var activeRecipes = new LinkedHashMap<String, Integer>();
                selected.forEach((index, n) -> activeRecipes.merge(recipes.get(index), n, Integer::sum));
                int batchCopies = FactoryRoundPlanner.recipeParallel(
                        nextParallel, nextKinds, activeRecipes.size());
                // Within 5 ticks of a push, the round waits so more pushes can join, unless some
                // recipe has already reached its per-recipe limit.
                if (lastAccepted != Long.MIN_VALUE && gameTime - lastAccepted < 5
                        && activeRecipes.entrySet().stream().noneMatch(entry ->
                        entry.getValue() >= FactoryRoundPlanner.recipeLimit(
                                batchCopies, multipliers.getOrDefault(entry.getKey(), 1)))) {
                    state = IDLE;
                    return;
                }
                if (!checkProcessingStart(owner)) { pause(UNFORMED); return; }
                roundTimeFactor = timeFactor(selected, nextParallel);
                // Each selected task is split into an Active copy followed by the unselected
                // remainder. The differing Active flag keeps append from merging the two parts
                // back together.
                var next = new ArrayList<Work>();
                for (int i = 0; i < work.size(); i++) {
                    var task = work.get(i);
                    int selectedCopies = selected.getOrDefault(i, 0);
                    if (selectedCopies > 0) {
                        var batchTag = task.tag.copy();
                        batchTag.putBoolean("Active", true);
                        append(next, batchTag, selectedCopies);
                        active += selectedCopies;
                    }
                    if (selectedCopies < task.copies)
                        append(next, task.tag, task.copies - selectedCopies);
                }
                work.clear();
                work.addAll(next);
                displayCache = null;
                data.setDirty();
            }
            validationRequired = false;
        }
        // The round costs the highest RoundFee among the active tasks, scaled by the time factor.
        // Fees 500 and 1200 with factor 1.5 cost 1800.
        double baseFee = work.stream()
                .filter(task -> task.tag.getBoolean("Active"))
                .mapToDouble(ReactorProcessor::roundFee).max().orElse(FUEL_ROUND_FE);
        double amount = baseFee * roundTimeFactor;
        if (!checkProcessingStart(owner)) { pause(UNFORMED); return; }
        var energySource = FactoryEnergy.source(grid, source);
        // A fee equal to the default fuel fee is paid through pay; any other fee goes through
        // payNative.
        double nextCredit = baseFee == FUEL_ROUND_FE
                ? FactoryEnergy.pay(energySource, credit, amount)
                : FactoryEnergy.payNative(energySource, credit, amount);
        if (nextCredit != credit) { credit = nextCredit; data.setDirty(); }
        // The small tolerance absorbs floating-point rounding in accumulated credit.
        if (credit + 1.0E-6 < amount) { pause(NO_POWER); return; }

        state = WORKING;
        elapsed = MachineTime.advance(owner.formation(), elapsed, duration);
        data.setDirty();
        if (elapsed < duration) return;

        // On completion, each active batch drops its inputs, has its outputs boosted if the
        // multiplication upgrade is active, and becomes Complete for flush to deliver.
        boolean fuelRound = false;
        for (var task : work) {
            var tag = task.tag;
            if (!tag.getBoolean("Active")) continue;
            fuelRound |= tag.getBoolean("NativeFuel");
            tag.putBoolean("Active", false);
            if (MultiplicationUpgrade.active(owner)) {
                var outputs = FactoryAmounts.load(tag.getList("Outputs", Tag.TAG_COMPOUND), registries);
                if (outputs == null) throw new IllegalStateException("Validated output became unavailable");
                var boosted = new LinkedHashMap<AEKey, Long>();
                outputs.forEach((key, value) -> boosted.put(key, MultiplicationUpgrade.boost(value)));
                tag.put("Outputs", FactoryAmounts.save(boosted, registries));
            }
            tag.putBoolean("Complete", true);
            tag.put("Inputs", new ListTag());
        }
        MachineTime.completed(active);
        active = 0;
        elapsed = 0;
        credit = 0;
        roundTimeFactor = 1;
        displayCache = null;
        // A round containing a native-fuel batch inserts FUEL_ROUND_FE of FE back into grid
        // storage, but only when appflux is loaded.
        if (fuelRound && ModList.get().isLoaded("appflux"))
            grid.getStorageService().getInventory().insert(
                    FactoryFluxEnergy.feKey(), FUEL_ROUND_FE, Actionable.MODULATE, source);
        flush(grid, source, registries);
        if (!hasWork()) {
            processingStructureChecked = false;
            state = IDLE;
        }
    }

    /**
     * Total selected copies over the base parallel, never below 1: 12 copies at parallel 8 give
     * 1.5, and 4 copies give 1.
     */
    private static double timeFactor(Map<Integer, Integer> selected, int baseParallel) {
        int selectedCopies = selected.values().stream().mapToInt(Integer::intValue).sum();
        return Math.max(1.0, (double) selectedCopies / baseParallel);
    }

    /**
     * Highest fee among the selected tasks, used by the affordability check before a round starts.
     */
    private double selectedFee(Map<Integer, Integer> selected) {
        return selected.keySet().stream().map(work::get)
                .mapToDouble(ReactorProcessor::roundFee).max().orElse(FUEL_ROUND_FE);
    }

    private static double roundFee(Work task) {
        return task.tag.contains("RoundFee") ? task.tag.getDouble("RoundFee") : FUEL_ROUND_FE;
    }

    /**
     * Only returns finished or canceled items to storage. It shares lastTick with tick, so the two
     * never both flush in the same game tick.
     */
    public void drainLegacy(ReactorControllerBlockEntity owner, ServerLevel level) {
        var grid = owner.aeGrid();
        if (grid == null || lastTick == level.getGameTime()) return;
        lastTick = level.getGameTime();
        flush(grid, IActionSource.ofMachine(owner), level.registryAccess());
    }

    /**
     * A batch being returned, which tag field it comes from, and its per-copy amounts.
     */
    private record Transfer(Work work, String field, Map<AEKey, Long> amounts) {}
    /**
     * For one key: the per-copy amount, the number of copies storage fully covered, and the
     * leftover covered for the next copy.
     */
    private record Allocation(AEKey key, long amount, int full, long partial) {}

    /**
     * Gathers Complete batches (Outputs) and canceled ones (Inputs), and inserts each key's total
     * across all copies into storage once. totals then holds the accepted amounts, which retain
     * hands out to batches in work order.
     */
    private void flush(IGrid grid, IActionSource source, HolderLookup.Provider registries) {
        var transfers = new ArrayList<Transfer>();
        var totals = new LinkedHashMap<AEKey, Long>();
        for (var batch : work) {
            boolean complete = batch.tag.getBoolean("Complete");
            if (!complete && !canceled(batch)) continue;
            String field = complete ? "Outputs" : "Inputs";
            var amounts = FactoryAmounts.load(batch.tag.getList(field, Tag.TAG_COMPOUND), registries);
            if (amounts == null) continue;
            transfers.add(new Transfer(batch, field, amounts));
            amounts.forEach((key, amount) -> totals.merge(key,
                    saturatedProduct(amount, batch.copies), ReactorProcessor::saturatedSum));
        }
        var inventory = grid.getStorageService().getInventory();
        // The clamp keeps the accepted amount between zero and what was offered.
        totals.replaceAll((key, amount) -> Math.clamp(
                inventory.insert(key, amount, Actionable.MODULATE, source), 0, amount));

        var replacements = new IdentityHashMap<Work, List<Work>>();
        for (var transfer : transfers) {
            // A batch with none of its keys accepted is left unchanged. A batch with no amounts at
            // all goes through retain, which returns an empty list and so removes it.
            if (!transfer.amounts().isEmpty() && transfer.amounts().keySet().stream()
                    .noneMatch(key -> totals.get(key) > 0)) continue;
            replacements.put(transfer.work(), retain(transfer, totals, registries));
        }
        // Rebuilds the list so that fully delivered batches vanish and partly delivered ones
        // appear as their split pieces, then recomputes every counter.
        if (!replacements.isEmpty()) {
            var next = new ArrayList<Work>();
            for (var batch : work) {
                for (var replacement : replacements.getOrDefault(batch, List.of(batch)))
                    append(next, replacement.tag, replacement.copies);
            }
            work.clear();
            work.addAll(next);
            reindex();
            displayCache = null;
            data.setDirty();
        }
        data.pruneCancellations();
    }

    // Splits the batch at the copy counts where each key's accepted amount runs out,
    // keeping only what is still owed per copy.
    private static List<Work> retain(Transfer transfer, Map<AEKey, Long> accepted,
                                     HolderLookup.Provider registries) {
        var batch = transfer.work();
        var allocations = new ArrayList<Allocation>();
        var boundaries = new TreeSet<Integer>();
        boundaries.add(0);
        boundaries.add(batch.copies);
        // Example: per-copy 10 of a key, 4 copies, 25 accepted. That gives full 2 and partial 5,
        // so the boundaries are {0,2,3,4}. Copies 0–1 owe nothing and are dropped, copy 2 keeps 5,
        // and copy 3 keeps 10. The accepted amount is reduced so later batches get only what
        // remains.
        transfer.amounts().forEach((key, amount) -> {
            long taken = Math.min(accepted.get(key), saturatedProduct(amount, batch.copies));
            accepted.put(key, accepted.get(key) - taken);
            int full = (int) (taken / amount);
            long partial = taken % amount;
            allocations.add(new Allocation(key, amount, full, partial));
            boundaries.add(full);
            if (partial > 0) boundaries.add(full + 1);
        });
        var result = new ArrayList<Work>();
        int start = 0;
        for (int boundary : boundaries) {
            if (boundary == start) continue;
            var retained = new LinkedHashMap<AEKey, Long>();
            for (var allocation : allocations) {
                long value = start < allocation.full() ? 0
                        : allocation.amount() - (start == allocation.full() ? allocation.partial() : 0);
                if (value > 0) retained.put(allocation.key(), value);
            }
            if (!retained.isEmpty()) {
                var tag = batch.tag.copy();
                tag.put(transfer.field(), FactoryAmounts.save(retained, registries));
                append(result, tag, boundary - start);
            }
            start = boundary;
        }
        return result;
    }

    /**
     * Caps at Long.MAX_VALUE instead of overflowing. append never stores a batch with fewer than
     * one copy, so the division is by a positive number.
     */
    private static long saturatedProduct(long value, int copies) {
        return value > Long.MAX_VALUE / copies ? Long.MAX_VALUE : value * copies;
    }

    /**
     * Caps the sum of two non-negative amounts at Long.MAX_VALUE.
     */
    private static long saturatedSum(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Run-length append: a tag equal to the last entry's adds to that entry's copies, and a
     * non-positive count is ignored. Only the last entry is checked, so equal tags that are not
     * adjacent stay separate.
     */
    private static void append(List<Work> target, CompoundTag tag, int copies) {
        if (copies <= 0) return;
        if (!target.isEmpty() && target.getLast().tag.equals(tag)) target.getLast().copies += copies;
        else target.add(new Work(tag, copies));
    }

    /**
     * Recomputes all four counters from the work list; needed after any restructuring that
     * pushBatch's increments do not cover.
     */
    private void reindex() {
        queued = 0;
        active = 0;
        recipeCounts.clear();
        jobCounts.clear();
        for (var task : work) {
            queued += task.copies;
            if (task.tag.getBoolean("Active")) active += task.copies;
            recipeCounts.merge(task.recipe, task.copies, Integer::sum);
            jobCounts.merge(task.job, task.copies, Integer::sum);
        }
    }

    /**
     * Clears every Active flag and resets the round's copy count and fee factor, leaving progress
     * to the caller.
     */
    private void clearActive() {
        for (var task : work) task.tag.putBoolean("Active", false);
        active = 0;
        roundTimeFactor = 1;
    }

    /**
     * Record equality over the three tags lets identical tasks share one validation.
     */
    private record ValidationKey(CompoundTag pattern, ListTag inputs, ListTag outputs) {}
    /**
     * A null recipe means invalid; missing marks a missing chemical rather than a changed recipe.
     */
    private record Validated(String recipe, boolean missing, int multiplier,
                             double energy, boolean nativeFuel) {}

    /**
     * Reloads the stored inputs, decodes the stored pattern and requires its cached match to take
     * exactly those inputs and give exactly the stored outputs. Decoding or loading failures make
     * the task invalid.
     */
    private Validated validate(ReactorControllerBlockEntity owner, CompoundTag task,
                               HolderLookup.Provider registries) {
        var inputs = FactoryAmounts.load(task.getList("Inputs", Tag.TAG_COMPOUND), registries);
        if (inputs == null || chemicalUnavailable(task)) return new Validated(null, true, 1, 0, false);
        var definition = AEKey.fromTagGeneric(registries, task.getCompound("Pattern"));
        var pattern = definition instanceof AEItemKey item ? decode(item, owner) : null;
        var match = pattern == null ? null : cachedMatch(owner, pattern, inputs);
        var outputs = FactoryAmounts.load(task.getList("Outputs", Tag.TAG_COMPOUND), registries);
        if (match == null || outputs == null || !match.outputs().equals(outputs))
            return new Validated(null, false, 1, 0, false);
        return new Validated(match.recipe(), false, 1, match.energy(), match.nativeFuel());
    }

    private boolean canceled(Work task) { return data.canceled(task.job); }
    /**
     * Progress is always dropped. Re-validation is forced when the reason changes or progress was
     * lost.
     */
    private void pause(int reason) {
        if (reason == UNFORMED) processingStructureChecked = false;
        if (state != reason || elapsed != 0) validationRequired = true;
        state = reason;
        resetProgress();
    }
    private void resetProgress() { if (elapsed != 0) { elapsed = 0; data.setDirty(); } }
    private int capacity(ReactorControllerBlockEntity owner) {
        return FactoryRoundPlanner.totalQueue(intakeParallel(owner), kindSlots(owner), bulkRecipeKinds);
    }

    private int maximumRecipeQueue(ReactorControllerBlockEntity owner, int multiplier) {
        return FactoryRoundPlanner.recipeQueue(intakeParallel(owner), kindSlots(owner), multiplier);
    }

    /**
     * With a requested speed rate above 1, intake uses the accelerated parallel so the queue can
     * hold enough for faster rounds.
     */
    private static int intakeParallel(ReactorControllerBlockEntity owner) {
        int parallel = ReactorUpgradeCards.parallel(owner);
        int rate = MachineTime.requestedRate(owner);
        return rate <= 1 ? parallel : FactoryRoundPlanner.acceleratedParallel(
                parallel, rate, ReactorUpgradeCards.durationTicks(owner));
    }
    private int kindSlots(ReactorControllerBlockEntity owner) { return 1; }
    /**
     * Any runtime failure while decoding yields null, and refresh then counts the pattern as
     * illegal.
     */
    private static IPatternDetails decode(AEItemKey key, ReactorControllerBlockEntity owner) {
        try { return PatternDetailsHelper.decodePattern(key, owner.getLevel()); }
        catch (RuntimeException e) { return null; }
    }

    private boolean chemicalUnavailable(CompoundTag task) {
        return false;
    }

    /**
     * Rescans the pattern blocks at the structure's pattern offsets, skipping unloaded chunks and
     * inactive nodes. It rebuilds the available and illegal sets only when the installed list,
     * machine set or recipes changed.
     */
    public void refresh(ReactorControllerBlockEntity owner) {
        if (!(owner.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        var host = host(owner);
        var loaded = level.getRecipeManager().getRecipes();
        boolean formed = owner.isFormed();
        // The rescan is skipped for 20 ticks while nothing tracked changed. An unformed structure
        // that still has available patterns refreshes at once so it stops advertising them.
        if (refreshed != Long.MIN_VALUE && now - refreshed < 20 && generation == ReactorRecipes.generation()
                && loadedRecipes == loaded && advertisedHost == host && (formed || available.isEmpty())) return;
        refreshed = now;
        long recipeGeneration = ReactorRecipes.generation();
        var found = new ArrayList<AEItemKey>();
        var nextMachines = formed ? ReactorStructure.definition().blockTypes() : Set.<ResourceLocation>of();
        var patternBlocks = new ArrayList<ReactorPatternBlockEntity>();
        if (formed) {
            for (var offset : ReactorStructure.definition().patternOffsets()) {
                var pos = owner.formation().position(offset);
                if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof ReactorPatternBlockEntity pattern) ||
                        !pattern.getMainNode().isActive()) continue;
                patternBlocks.add(pattern);
                for (int slot = 0; slot < pattern.getContainerSize(); slot++) {
                    if (!pattern.getItem(slot).isEmpty()) found.add(AEItemKey.of(pattern.getItem(slot)));
                }
            }
        }
        // The installed definitions are compared as an ordered list, so reordering patterns also
        // triggers a rebuild.
        if (!installed.equals(found) || !machines.equals(nextMachines) || generation != recipeGeneration || loadedRecipes != loaded) {
            installed = List.copyOf(found);
            machines = Set.copyOf(nextMachines);
            matches.clear();
            validationRequired = true;
            generation = recipeGeneration;
            loadedRecipes = loaded;
            var next = new LinkedHashMap<AEItemKey, IPatternDetails>();
            var invalid = new LinkedHashSet<AEItemKey>();
            illegal = 0;
            chemicalPaused = 0;
            for (var definition : installed) {
                var pattern = decode(definition, owner);
                if (pattern == null || cachedMatch(owner, pattern, null) == null) {
                    illegal++;
                    invalid.add(definition);
                } else {
                    next.put(definition, pattern);
                }
            }
            illegalPatterns = Set.copyOf(invalid);
            available = next;
            bulkRecipeKinds = 0;
            queueProviderUpdates(owner);
        }
        // Every active pattern block gets the current illegal set, even when nothing was rebuilt.
        for (var pattern : patternBlocks) pattern.updateIllegalPatterns(owner.formation(), illegalPatterns);
        // When the host changes, the old host and the current controllers are queued to re-query
        // their pattern lists.
        if (advertisedHost != host) {
            if (advertisedHost != null) pendingProviderUpdates.add(advertisedHost);
            advertisedHost = host;
            queueProviderUpdates(owner);
        }
    }

    private void queueProviderUpdates(ReactorControllerBlockEntity owner) {
        pendingProviderUpdates.addAll(ReactorUpgradeCards.controllers(owner));
    }

    /**
     * Copies and clears the pending set before requesting updates, so requests made during the
     * loop wait for the next tick.
     */
    private void publishProviderUpdates() {
        var controllers = List.copyOf(pendingProviderUpdates);
        pendingProviderUpdates.clear();
        for (var controller : controllers) ICraftingProvider.requestUpdate(controller.getMainNode());
    }

    public static boolean validStructure(ReactorControllerBlockEntity owner) {
        ReactorStructures.refreshIfDue(owner);
        return owner.isFormed();
    }

    /**
     * Rescans once per processing run and requires the formation to be unchanged; afterwards the
     * cached true is returned without rescanning.
     */
    private boolean checkProcessingStart(ReactorControllerBlockEntity owner) {
        if (processingStructureChecked) return true;
        var expected = owner.formation();
        ReactorStructures.refresh(owner);
        processingStructureChecked = owner.isFormed() && Objects.equals(expected, owner.formation());
        return processingStructureChecked;
    }

    /**
     * Returns the first controller at the structure's controller offsets that is loaded, active
     * and online, and whose grid contains any node not owned by a reactor controller. It returns
     * null when none qualifies.
     */
    public static ReactorControllerBlockEntity host(ReactorControllerBlockEntity owner) {
        if (owner.getLevel() == null) return null;
        var anchor = owner.processingFormation();
        if (anchor == null) return null;
        for (var offset : ReactorStructure.definition().controllerOffsets()) {
            var pos = anchor.position(offset);
            if (!owner.getLevel().hasChunkAt(pos) ||
                    !(owner.getLevel().getBlockEntity(pos) instanceof ReactorControllerBlockEntity controller) ||
                    !controller.getMainNode().isActive() || !controller.getMainNode().isOnline()) continue;
            var grid = controller.getMainNode().getGrid();
            if (grid == null) continue;
            for (IGridNode node : grid.getNodes()) {
                if (!(node.getOwner() instanceof ReactorControllerBlockEntity)) return controller;
            }
        }
        return null;
    }

    /**
     * Sums display stacks over non-canceled tasks, limited to 9 distinct items, and while a round
     * runs only active tasks count. addExact and multiplyExact throw on overflow.
     */
    public List<GenericStack> display(HolderLookup.Provider registries) {
        if (displayCache != null) return displayCache;
        var totals = new LinkedHashMap<AEKey, Long>();
        boolean activeOnly = activeCount() > 0;
        for (var task : work) {
            var tag = task.tag;
            if (canceled(task) || activeOnly && !tag.getBoolean("Active")) continue;
            GenericStack stack;
            try { stack = GenericStack.readTag(registries, tag.getCompound("Display")); }
            catch (RuntimeException e) { continue; }
            if (stack == null || totals.size() >= 9 && !totals.containsKey(stack.what())) continue;
            totals.merge(stack.what(), Math.multiplyExact(stack.amount(), task.copies), Math::addExact);
        }
        displayCache = totals.entrySet().stream().map(entry ->
                new GenericStack(entry.getKey(), entry.getValue())).toList();
        return displayCache;
    }

    /**
     * Only AE2 processing patterns can match. The match is computed once per definition without
     * inputs and cached even when null; when inputs are given, they must equal the match's inputs
     * exactly.
     */
    private ReactorRecipes.Match cachedMatch(ReactorControllerBlockEntity owner,
            IPatternDetails pattern, Map<AEKey, Long> inputs) {
        if (!(pattern instanceof AEProcessingPattern)) return null;
        var definition = pattern.getDefinition();
        if (!matches.containsKey(definition)) matches.put(definition,
                ReactorRecipes.match(owner.getLevel(), machines, pattern, null));
        var value = matches.get(definition);
        return value != null && (inputs == null || value.inputs().equals(inputs)) ? value : null;
    }

    /**
     * Copies is written only when above 1 and RoundTimeFactor only when above 1, so load treats
     * absent values as 1.
     */
    public CompoundTag save() {
        var tag = new CompoundTag();
        var list = new ListTag();
        for (var task : work) {
            var stored = task.tag.copy();
            if (task.copies > 1) stored.putInt("Copies", task.copies);
            list.add(stored);
        }
        tag.put("Work", list);
        tag.putDouble("PaidAE", credit);
        if (roundTimeFactor > 1) tag.putDouble("RoundTimeFactor", roundTimeFactor);
        tag.putInt("Duration", duration);
        tag.putInt("Parallel", roundParallel);
        tag.putInt("Kinds", roundKinds);
        return tag;
    }

    public void load(CompoundTag tag) {
        processingStructureChecked = false;
        work.clear();
        displayCache = null;
        validationRequired = true;
        double restoredFactor = tag.getDouble("RoundTimeFactor");
        // A saved factor is used only if it is finite and in (1, 1024]; anything else resets it to
        // 1.
        roundTimeFactor = Double.isFinite(restoredFactor) && restoredFactor > 1 && restoredFactor <= 1024
                ? restoredFactor : 1;
        for (Tag value : tag.getList("Work", Tag.TAG_COMPOUND)) {
            var stored = ((CompoundTag) value).copy();
            int copies = stored.contains("Copies", Tag.TAG_INT) ? stored.getInt("Copies") : 1;
            stored.remove("Copies");
            // Active flags survive only when a factor above 1 was restored, and Complete batches
            // always load inactive.
            if (roundTimeFactor <= 1 || stored.getBoolean("Complete")) stored.putBoolean("Active", false);
            append(work, stored, copies);
        }
        reindex();
        double storedCredit = tag.getDouble("PaidAE");
        // Non-finite credit becomes 0; otherwise it is clamped to the range 0 to Integer.MAX_VALUE
        // times the factor.
        credit = Double.isFinite(storedCredit)
                ? Math.clamp(storedCredit, 0, Integer.MAX_VALUE * roundTimeFactor)
                : 0;
        // Round settings load as at least 1, and elapsed is reset, so any interrupted round starts
        // its timer over.
        duration = Math.max(1, tag.getInt("Duration"));
        roundParallel = Math.max(1, tag.getInt("Parallel"));
        roundKinds = Math.max(1, tag.getInt("Kinds"));
        elapsed = 0;
    }
}
