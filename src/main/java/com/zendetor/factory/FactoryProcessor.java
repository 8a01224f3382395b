/*
 * Runs a queue of processing-pattern batches for a multiblock factory controller on an AE2 grid.
 * Crafting pushes go through push or pushBatch, which check the pattern against a cached recipe
 * match and the queue capacity, then append NBT task tags to the work list. tick runs only on the
 * host controller, at most once per game time. It refreshes the pattern cache, flushes finished
 * outputs and canceled inputs into grid storage, picks copies for a round, pays energy, advances
 * progress and completes the active tasks. The counters queued, active, recipeCounts and jobCounts
 * are derived from work and rebuilt by reindex. Every change marks the shared data object dirty,
 * so save and load persist it.
 */
package com.zendetor.factory;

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

import com.zendetor.FactoryControllerBlockEntity;
import com.zendetor.FactoryPatternBlockEntity;
import com.zendetor.FactoryUpgradeCards;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public final class FactoryProcessor {
    /**
     * Status codes reported through state(). pause stores a code here; tick and finishRound store
     * IDLE, WORKING or OUTPUT_FULL directly.
     */
    public static final int IDLE = 0, WORKING = 1, OFFLINE = 2, NO_POWER = 3, CHEMICAL_MISSING = 4, RECIPE_CHANGED = 5, OUTPUT_FULL = 6, UNFORMED = 7;
    private final FactoryProcessingData data;
    /**
     * Task tag keys: the per-copy native energy cost of a task, and how much of that cost has
     * already been paid for the whole entry.
     */
    private static final String NATIVE_COST = "NativeEnergyAE";
    private static final String NATIVE_PAID = "PaidNativeAE";
    /**
     * Cached result of checkProcessingStart. It is cleared when the queue empties, on an UNFORMED
     * pause and on load, so the next round start does a full structure refresh again.
     */
    private boolean processingStructureChecked;
    /**
     * Bitmask made of FactoryMachineTiers payment bits; load keeps only the bits in PAID_MASK.
     */
    private int paidTiers;

    public FactoryProcessor(FactoryProcessingData data) {
        this.data = data;
    }

    public int paidTiers() {
        return this.paidTiers;
    }

    /**
     * The stack is left untouched and false returned when the tier costs nothing, when the stack
     * holds fewer than the cost, or when the held item's installer tier is a different tier.
     * Otherwise exactly the cost is removed: for example, a cost of 4 with 6 held leaves 2.
     */
    public boolean consumeTierInstaller(FactoryMachineTiers.Tier tier, ItemStack held) {
        if (tier.cost() == 0 || held.getCount() < tier.cost() ||
                FactoryMachineTiers.installer(
                        BuiltInRegistries.ITEM.getKey(held.getItem())) != tier) {
            return false;
        }
        held.shrink(tier.cost());
        this.paidTiers |= tier.paymentBit();
        this.data.setDirty();
        return true;
    }

    public void clearTierPayments() {
        // Returning early here keeps the data from being marked dirty when nothing changes.
        if (this.paidTiers == 0) {
            return;
        }
        this.paidTiers = 0;
        this.data.setDirty();
    }

    /**
     * A run of consecutive identical tasks. copies grows when append merges an equal tag into it.
     * job and recipe are read from the tag once, in the constructor.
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
     * The order of entries matters: append merges only adjacent equal tags, and flush hands
     * accepted storage space to entries in this order.
     */
    private final List<Work> work = new ArrayList<>();
    /**
     * Copies per recipe id and per job across every entry, whether queued, active or complete.
     * queued is the total number of copies, and active counts only the copies whose tag has Active
     * set.
     */
    private final Map<String, Integer> recipeCounts = new LinkedHashMap<>();
    private final Map<UUID, Integer> jobCounts = new LinkedHashMap<>();
    private int queued, active;
    /**
     * Installed pattern keys that decoded and matched a recipe. Only these can be pushed, and
     * patterns() advertises them.
     */
    private Map<AEItemKey, IPatternDetails> available = new LinkedHashMap<>();
    /**
     * Installed keys that failed to match. Every full refresh pushes this set to the pattern
     * blocks.
     */
    private Set<AEItemKey> illegalPatterns = Set.of();
    private Set<ResourceLocation> machines = Set.of();
    private List<AEItemKey> installed = List.of();
    /**
     * The host seen by the last refresh. When it changes, both the old and the new controllers are
     * queued for a crafting provider update.
     */
    private FactoryControllerBlockEntity advertisedHost;
    private final Set<FactoryControllerBlockEntity> pendingProviderUpdates = new LinkedHashSet<>();
    /**
     * refreshed throttles full refreshes to one every 20 ticks. generation and loadedRecipes
     * (compared by identity) detect a recipe reload. lastTick makes tick run at most once per game
     * time.
     */
    private long refreshed = Long.MIN_VALUE;
    private long generation = -1L, lastTick = Long.MIN_VALUE;
    private Object loadedRecipes;
    /**
     * Game time of the last accepted push. tick uses it to hold off starting a round for a few
     * ticks while more work may still arrive.
     */
    private long lastAccepted = Long.MIN_VALUE;
    /**
     * Match per pattern definition. A null value is stored for a pattern that does not match,
     * which is why cachedMatch checks containsKey rather than testing for null.
     */
    private Map<AEItemKey, FactoryRecipes.Match> matches = new LinkedHashMap<>();
    /**
     * Number of distinct recipes among the available patterns whose parallel multiplier is 1000;
     * it feeds into the total queue capacity.
     */
    private int bulkRecipeKinds;
    /**
     * duration, roundParallel and roundKinds hold the round geometry that the current round
     * started with. credit is standard energy already paid towards standardRoundCost.
     */
    private int progress, duration, roundParallel, roundKinds, state, illegal, chemicalPaused;
    private double credit;
    private double standardRoundCost = FactoryEnergy.ROUND_COST;
    /**
     * Set when some planned recipe exceeds its per-round limit. save then writes the round cost,
     * and load keeps such a round's Active flags.
     */
    private boolean timeExpandedRound;
    /**
     * Forces tick to validate every queued task again before it plans or continues a round.
     */
    private boolean validationRequired = true;
    /**
     * Null means display() must rebuild the list. Every change to work or to cancellations clears
     * it.
     */
    private List<GenericStack> displayCache;

    public boolean hasWork() {
        return !work.isEmpty();
    }

    public boolean containsJob(UUID job) {
        return jobCounts.containsKey(job);
    }

    public void cancellationChanged() {
        displayCache = null;
    }

    public int state() {
        return state;
    }

    public int illegal() {
        return illegal;
    }

    public int chemicalPaused() {
        return chemicalPaused;
    }

    public int queued() {
        return queued;
    }

    public int activeCount() {
        return active;
    }

    public int progress() {
        // Progress in thousandths. For example, progress 30 of duration 200 gives 150; with no
        // duration set it gives 0.
        return duration > 0 ? Math.clamp(progress * 1000 / duration, 0, 1000) : 0;
    }

    public List<IPatternDetails> patterns(FactoryControllerBlockEntity owner) {
        // The refresh comes first so the advertised list reflects the current pattern blocks.
        // Controllers that are not the host, and unformed factories, advertise nothing.
        refresh(owner);
        return host(owner) == owner && owner.isFormed() ? List.copyOf(available.values()) : List.of();
    }

    public boolean busy(FactoryControllerBlockEntity owner) {
        return !owner.isFormed() || host(owner) != owner || queued >= capacity(owner);
    }

    public boolean push(FactoryControllerBlockEntity owner, IPatternDetails pattern, KeyCounter[] delivered) {
        // The crafting link comes from FactoryJobContext rather than from a parameter. With no
        // link, or a canceled one, the push is refused.
        ICraftingLink link = FactoryJobContext.current();
        if (link == null || link.isCanceled()) {
            return false;
        }
        try {
            // One pattern copy per push. Any runtime failure becomes a refusal, so it does not
            // reach the crafting system.
            return pushBatch(owner, pattern, FactoryAmounts.of(delivered), 1L, link.getCraftingID());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * units is how many recipe runs one push of the pattern stands for.
     */
    private record BatchRecipe(IPatternDetails pattern, FactoryRecipes.Match match,
            long units) {
    }

    private BatchRecipe batchRecipe(FactoryControllerBlockEntity owner, IPatternDetails details) {
        refresh(owner);
        if (details == null || busy(owner)) {
            return null;
        }
        // Looking the pattern up by its definition accepts only installed patterns that matched,
        // and it uses the canonical decoded instance.
        IPatternDetails canonical = available.get(details.getDefinition());
        if (canonical == null) {
            return null;
        }
        FactoryRecipes.Match match = cachedMatch(owner, canonical, null);
        if (match == null) {
            return null;
        }
        Map<AEKey, Long> outputs = FactoryAmounts.of(details.getOutputs());
        // The pattern must produce exactly the recipe's output keys, no more and no fewer.
        if (!outputs.keySet().equals(match.outputs().keySet())) {
            return null;
        }

        // Every output must be the same positive whole multiple of the recipe output. For example,
        // a recipe {A:2, B:1} with a pattern {A:6, B:3} gives units 3, while a pattern {A:6, B:2}
        // is rejected because 3 and 2 differ.
        long units = 0L;
        for (Map.Entry<AEKey, Long> output : match.outputs().entrySet()) {
            // This cannot be null, because the two key sets were just found to be equal.
            long actual = outputs.get(output.getKey());
            long expected = output.getValue();
            if (actual % expected != 0L || actual / expected < 1L ||
                    units != 0L && units != actual / expected) {
                return null;
            }
            units = actual / expected;
        }
        return units > 0L ? new BatchRecipe(canonical, match, units) : null;
    }

    public long batchCapacity(FactoryControllerBlockEntity owner, IPatternDetails pattern) {
        try {
            var recipe = batchRecipe(owner, pattern);
            // The capacity counts recipe runs, so it is divided by the runs per copy. For example,
            // room for 10 runs with 3 units per copy allows 3 copies.
            return recipe == null ? 0L : recipeCapacity(owner, recipe) / recipe.units();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private int recipeCapacity(FactoryControllerBlockEntity owner, BatchRecipe recipe) {
        // The room left is the smaller of the free total queue and the free per-recipe queue
        // (which depends on the recipe's parallel multiplier), clamped at 0.
        int current = recipeCounts.getOrDefault(recipe.match().recipe(), 0);
        return Math.max(0, Math.min(capacity(owner) - queued,
                maximumRecipeQueue(owner, recipe.match().parallelMultiplier()) - current));
    }

    public int freeCapacity(FactoryControllerBlockEntity owner) {
        // This uses multiplier 1, so it reports the room for a plain recipe, not for a particular
        // pattern.
        return busy(owner) ? 0 : Math.min(maximumRecipeQueue(owner, 1), capacity(owner) - queued);
    }

    public boolean pushBatch(FactoryControllerBlockEntity owner, IPatternDetails pattern,
            Map<AEKey, Long> inputs, long copies, UUID job) {
        // Canceled jobs, a missing job id and non-positive copy counts are rejected before any
        // lookup is done.
        if (job == null || data.canceled(job) || copies < 1L) {
            return false;
        }
        BatchRecipe recipe;
        long total;
        try {
            // The formation is captured before validStructure, which may refresh the structure; a
            // formation that changes during that refresh rejects the batch.
            var formation = owner.formation();
            if (!validStructure(owner) || !Objects.equals(formation, owner.formation())) {
                return false;
            }
            recipe = batchRecipe(owner, pattern);
            if (recipe == null) {
                return false;
            }
            // multiplyExact throws on overflow, and the catch below turns that into a refusal.
            total = Math.multiplyExact(copies, recipe.units());
            if (total > recipeCapacity(owner, recipe) ||
                    !inputs.equals(FactoryAmounts.multiply(recipe.match().inputs(), total))) {
                return false;
            }
        } catch (RuntimeException ignored) {
            return false;
        }

        RegistryAccess registries = owner.getLevel().registryAccess();
        // The task stores per-copy amounts. The copy count lives in Work and is only written as
        // "Copies" by save.
        CompoundTag task = new CompoundTag();
        task.putUUID("Job", job);
        task.put("Pattern", recipe.pattern().getDefinition().toTagGeneric(registries));
        task.put("Inputs", FactoryAmounts.save(recipe.match().inputs(), registries));
        task.put("Outputs", FactoryAmounts.save(recipe.match().outputs(), registries));
        task.put("Remainders", FactoryAmounts.save(recipe.match().remainders(), registries));
        task.put("Display", GenericStack.writeTag(registries, recipe.pattern().getPrimaryOutput()));
        task.putString("Recipe", recipe.match().recipe());
        // total fits in an int, because it was checked against recipeCapacity, which is an int.
        int accepted = (int) total;
        append(work, task, accepted);
        queued += accepted;
        recipeCounts.merge(recipe.match().recipe(), accepted, Integer::sum);
        jobCounts.merge(job, accepted, Integer::sum);
        displayCache = null;
        lastAccepted = owner.getLevel().getGameTime();
        data.setDirty();
        return true;
    }

    public void tick(FactoryControllerBlockEntity owner) {
        // Only the server side processes work. A controller that is not the host returns early, so
        // only one controller per formation runs the queue.
        if (!(owner.getLevel() instanceof ServerLevel level))
            return;
        FactoryControllerBlockEntity head = host(owner);
        if (head != null && head != owner)
            return;
        if (lastTick == level.getGameTime())
            return;
        lastTick = level.getGameTime();
        refresh(owner);
        // Updates queued by refresh are sent here, outside the pattern query path.
        publishProviderUpdates();

        IGrid grid = head == null ? null : head.getMainNode().getGrid();
        var source = IActionSource.ofMachine(head == null ? owner : head);
        RegistryAccess registries = level.registryAccess();

        // A canceled job in the running round aborts the whole round.
        boolean canceled = work.stream().anyMatch(task -> task.tag.getBoolean("Active") && canceled(task));
        if (canceled) {
            // If any active task still belongs to a live job, the paid credit is kept for the
            // restarted round. If every active task was canceled, the credit is dropped.
            boolean unaffected = work.stream().anyMatch(task -> task.tag.getBoolean("Active") && !canceled(task));
            resetProgress();
            clearActive();
            if (!unaffected) {
                credit = 0;
            }
            validationRequired = true;
            displayCache = null;
            data.setDirty();
        }

        if (grid != null) {
            // Flushing before the hasWork check lets fully delivered outputs and returned inputs
            // leave the queue this tick.
            flush(grid, source, registries);
        }
        if (!hasWork()) {
            processingStructureChecked = false;
            state = IDLE;
            progress = 0;
            credit = 0;
            return;
        }
        if (!owner.isFormed() || !validStructure(owner)) {
            pause(UNFORMED);
            return;
        }
        if (grid == null) {
            pause(OFFLINE);
            return;
        }
        boolean creative = FactoryUpgradeCards.creative(owner);
        // A Complete task that is still present after flush means storage did not take all its
        // outputs. The factory stops until they fit, except in creative mode.
        if (!creative && work.stream().anyMatch(task -> task.tag.getBoolean("Complete"))) {
            pause(OUTPUT_FULL);
            return;
        }

        int requestedDuration = creative ? 1 : FactoryUpgradeCards.durationTicks(owner);
        int requestedParallel = FactoryUpgradeCards.parallel(owner);
        int requestedKinds = kindSlots(owner);
        if (this.duration != requestedDuration || this.roundParallel != requestedParallel ||
                this.roundKinds != requestedKinds) {
            // The round geometry changed, so the current round starts over.
            resetProgress();
            clearActive();
            this.duration = requestedDuration;
            this.roundParallel = requestedParallel;
            this.roundKinds = requestedKinds;
            validationRequired = true;
            displayCache = null;
            data.setDirty();
        }

        // Validation runs every tick in creative mode, whenever no round is active, and after
        // anything has set validationRequired.
        if (creative || activeCount() == 0 || validationRequired) {
            List<String> recipes = new ArrayList<>();
            List<Integer> runnable = new ArrayList<>();
            Map<String, Integer> multipliers = new LinkedHashMap<>();
            // Tasks with an identical pattern, inputs and outputs share one validation per tick,
            // because the record compares the NBT by value.
            Map<ValidationKey, Validated> validationCache = new LinkedHashMap<>();
            boolean anyMissingChemical = false;
            boolean anyChanged = false;
            boolean activeThatChanged = false;
            boolean activeAlreadyValidated = activeCount() > 0;
            for (Work entry : work) {
                CompoundTag task = entry.tag;
                // runnable and recipes stay index-aligned with work. A null recipe marks an entry
                // that cannot run: canceled, complete or failing validation.
                runnable.add(entry.copies);
                if (canceled(entry) || task.getBoolean("Complete")) {
                    recipes.add(null);
                    continue;
                }
                ValidationKey key = new ValidationKey(task.getCompound("Pattern"),
                        task.getList("Inputs", Tag.TAG_COMPOUND), task.getList("Outputs", Tag.TAG_COMPOUND));
                var checked = validationCache.computeIfAbsent(key,
                        ignored -> validate(owner, task, registries));
                boolean changed = checked.recipe() == null;
                if (!changed) {
                    // Validation refreshes the stored remainders and the native cost. A negative
                    // native cost means the recipe has none, so any earlier native payment data is
                    // dropped.
                    task.put("Remainders", FactoryAmounts.save(checked.remainders(), registries));
                    if (checked.nativeEnergyAE() < 0D) {
                        task.remove(NATIVE_COST);
                        task.remove(NATIVE_PAID);
                    } else {
                        task.putDouble(NATIVE_COST, checked.nativeEnergyAE());
                    }
                }
                activeThatChanged |= task.getBoolean("Active") && changed;
                anyMissingChemical |= checked.missing();
                // A missing chemical is not counted as a changed recipe, so the pause below
                // reports CHEMICAL_MISSING ahead of RECIPE_CHANGED.
                anyChanged |= changed && !checked.missing();
                recipes.add(checked.recipe());
                if (!changed) {
                    multipliers.put(checked.recipe(), checked.multiplier());
                }
            }

            if (creative) {
                // Creative needs no energy, but recipes are still validated. Every valid
                // batch in the queue is completed at once.
                if (recipes.stream().noneMatch(java.util.Objects::nonNull)) {
                    // Pause priority: missing chemical, then changed recipe, and otherwise
                    // OUTPUT_FULL.
                    pause(anyMissingChemical ? CHEMICAL_MISSING : anyChanged ? RECIPE_CHANGED : OUTPUT_FULL);
                    return;
                }
                if (!checkProcessingStart(owner)) {
                    pause(UNFORMED);
                    return;
                }
                boolean multiplication = MultiplicationUpgrade.active(owner);
                for (int index = 0; index < recipes.size(); index++) {
                    if (recipes.get(index) != null) {
                        complete(work.get(index).tag, multiplication, registries);
                    }
                }
                validationRequired = true;
                state = WORKING;
                finishRound(grid, source, registries);
                if (work.stream().anyMatch(task -> task.tag.getBoolean("Complete"))) {
                    state = OUTPUT_FULL;
                }
                return;
            }

            // An active task that no longer validates invalidates the whole round, which is then
            // planned again below.
            if (activeAlreadyValidated && activeThatChanged) {
                resetProgress();
                clearActive();
                activeAlreadyValidated = false;
                displayCache = null;
                data.setDirty();
            }
            if (!activeAlreadyValidated) {
                // The planner may pick more copies than the plain parallel limit when the machine
                // time rate is accelerated. A candidate is accepted when its scaled fee is at most
                // the base round cost, or when the grid can pay the fee on top of the current
                // credit.
                int accelerated = FactoryRoundPlanner.acceleratedParallel(
                        requestedParallel, MachineTime.rate(), requestedDuration);
                var energySource = FactoryEnergy.source(grid, source);
                var selected = FactoryRoundPlanner.selectAffordable(
                        recipes, runnable, requestedParallel, accelerated, requestedKinds, multipliers,
                        candidate -> {
                            int slots = normalAllowance(candidate, recipes, requestedParallel, requestedKinds);
                            double required = scaledStandardFee(candidate, recipes, multipliers, slots);
                            return required <= FactoryEnergy.ROUND_COST
                                    || FactoryEnergy.canPay(energySource, credit, required);
                        });
                if (selected.isEmpty()) {
                    pause(anyMissingChemical ? CHEMICAL_MISSING : anyChanged ? RECIPE_CHANGED : OUTPUT_FULL);
                    return;
                }
                // The cost is recomputed for the final selection, because the candidate test ran
                // on partial selections.
                int slots = normalAllowance(selected, recipes, requestedParallel, requestedKinds);
                double nextCost = scaledStandardFee(selected, recipes, multipliers, slots);
                Map<String, Integer> planned = new LinkedHashMap<>();
                selected.forEach((index, count) -> planned.merge(recipes.get(index), count, Integer::sum));
                // Shortly after new work arrived, wait unless some recipe already fills its limit.
                if (lastAccepted != Long.MIN_VALUE && level.getGameTime() - lastAccepted < 5L &&
                        planned.entrySet().stream()
                                .noneMatch(entry -> entry.getValue() >= FactoryRoundPlanner.recipeLimit(
                                        slots, multipliers.getOrDefault(entry.getKey(), 1)))) {
                    state = IDLE;
                    return;
                }
                if (!checkProcessingStart(owner)) {
                    pause(UNFORMED);
                    return;
                }
                // The fee scale chosen here holds for the whole round, until finishRound or
                // clearActive restores the base cost.
                standardRoundCost = nextCost;
                timeExpandedRound = planned.entrySet().stream()
                        .anyMatch(entry -> entry.getValue() > FactoryRoundPlanner.recipeLimit(
                                slots, multipliers.getOrDefault(entry.getKey(), 1)));
                // Each entry is split into an Active part with the selected copies and an idle
                // rest. active is accumulated here; it was 0 before, either because nothing was
                // active or because clearActive had just run.
                List<Work> rebuilt = new ArrayList<>();
                for (int index = 0; index < work.size(); index++) {
                    var entry = work.get(index);
                    int limit = selected.getOrDefault(index, 0);
                    selectForRound(rebuilt, entry, limit);
                    active += limit;
                }
                work.clear();
                work.addAll(rebuilt);
                displayCache = null;
                data.setDirty();
            }
            validationRequired = false;
        }
        if (!checkProcessingStart(owner)) {
            pause(UNFORMED);
            return;
        }
        // Payment is attempted every tick, and progress does not move until the round is fully
        // paid.
        if (!payRound(FactoryEnergy.source(grid, source))) {
            pause(NO_POWER);
            return;
        }
        state = WORKING;
        progress = MachineTime.advance(owner.formation(), progress, duration);
        data.setDirty();
        if (progress < duration) {
            return;
        }

        // Completed tasks stay in work as Complete until flush manages to insert their outputs.
        boolean multiplication = MultiplicationUpgrade.active(owner);
        for (Work entry : work) {
            if (entry.tag.getBoolean("Active")) {
                complete(entry.tag, multiplication, registries);
            }
        }
        MachineTime.completed(active);
        finishRound(grid, source, registries);
    }

    private static void complete(CompoundTag task, boolean multiplication, HolderLookup.Provider registries) {
        // For example, outputs {A:10} with remainders {A:2} become 2 + boost(8). The remainder is
        // clamped into [0, amount], so a bad remainder cannot make the boosted part negative.
        if (multiplication) {
            // Returned remainders stay unchanged; only the produced part is boosted.
            Map<AEKey, Long> outputs = FactoryAmounts.load(task.getList("Outputs", Tag.TAG_COMPOUND), registries);
            if (outputs == null) {
                throw new IllegalStateException("Validated output became unavailable");
            }
            Map<AEKey, Long> multiplied = new LinkedHashMap<>();
            Map<AEKey, Long> remainders = FactoryAmounts.load(task.getList("Remainders", Tag.TAG_COMPOUND),
                    registries);
            outputs.forEach((key, amount) -> {
                long remainder = remainders == null ? 0L
                        : Math.clamp(remainders.getOrDefault(key, 0L), 0L, amount);
                multiplied.put(key,
                        Math.addExact(remainder, MultiplicationUpgrade.boost(amount - remainder)));
            });
            task.put("Outputs", FactoryAmounts.save(multiplied, registries));
        }
        task.putBoolean("Active", false);
        task.putBoolean("Complete", true);
        // Clearing Inputs means a later cancellation of this job returns nothing, because the
        // inputs were used up.
        task.put("Inputs", new ListTag());
        task.remove(NATIVE_COST);
        task.remove(NATIVE_PAID);
    }

    /**
     * Resets every per-round value, then flushes at once so the finished outputs are inserted in
     * the same tick. The state is set to IDLE only when nothing is left.
     */
    private void finishRound(IGrid grid, appeng.api.networking.security.IActionSource source,
            HolderLookup.Provider registries) {
        active = 0;
        progress = 0;
        credit = 0;
        standardRoundCost = FactoryEnergy.ROUND_COST;
        timeExpandedRound = false;
        displayCache = null;
        data.setDirty();
        flush(grid, source, registries);
        if (!hasWork()) {
            processingStructureChecked = false;
            state = IDLE;
        }
    }

    private static int normalAllowance(Map<Integer, Integer> selected, List<String> recipes,
            int parallel, int maxKinds) {
        // Counts the distinct recipes among the selected indices. The planner turns that count,
        // together with parallel and maxKinds, into the parallel slots each recipe gets.
        int configured = (int) selected.keySet().stream()
                .map(recipes::get).distinct().count();
        return FactoryRoundPlanner.recipeParallel(parallel, maxKinds, configured);
    }

    /**
     * Only tasks without a native cost count towards the standard fee. The fee grows with the
     * worst ratio of planned copies to the recipe limit, and never drops below 1x. For example, 12
     * copies with a limit of 4 give 3x the base round cost.
     */
    private double scaledStandardFee(Map<Integer, Integer> selected, List<String> recipes,
            Map<String, Integer> multipliers, int slots) {
        Map<String, Integer> normal = new LinkedHashMap<>();
        selected.forEach((index, count) -> {
            if (!work.get(index).tag.contains(NATIVE_COST)) {
                normal.merge(recipes.get(index), count, Integer::sum);
            }
        });
        double scale = 1D;
        for (var entry : normal.entrySet()) {
            int limit = FactoryRoundPlanner.recipeLimit(slots,
                    multipliers.getOrDefault(entry.getKey(), 1));
            scale = Math.max(scale, (double) entry.getValue() / limit);
        }
        return FactoryEnergy.ROUND_COST * scale;
    }

    private static void selectForRound(List<Work> rebuilt, Work entry, int selectedCopies) {
        // An entry with no selected copies is carried over unchanged and stays idle.
        if (selectedCopies == 0) {
            append(rebuilt, entry.tag, entry.copies);
            return;
        }

        CompoundTag active = entry.tag.copy();
        active.putBoolean("Active", true);
        // A partial selection splits the native payment: the active part gets at most its own
        // cost, and the rest stays on the idle part. For example, a cost of 100 per copy with 250
        // paid and 2 of 5 selected gives 200 to the active part and leaves 50 on the rest.
        if (selectedCopies < entry.copies) {
            double paid = nativePaid(entry.tag);
            if (paid > 0D) {
                double selectedPaid = Math.min(paid, entry.tag.getDouble(NATIVE_COST) * selectedCopies);
                writeNativePaid(active, selectedPaid);
                writeNativePaid(entry.tag, paid - selectedPaid);
            }
        }
        // A remainder of 0 copies is dropped by append. When every copy is selected, the active
        // part keeps the whole payment through the tag copy.
        append(rebuilt, active, selectedCopies);
        append(rebuilt, entry.tag, entry.copies - selectedCopies);
    }

    /**
     * Native-cost tasks are paid one by one in work order, and the first one still short stops the
     * check for this tick. The standard fee is charged only if some active task has no native
     * cost, and credit accumulates across ticks until it covers standardRoundCost.
     */
    private boolean payRound(FactoryEnergy.Source source) {
        boolean anyNormal = false;
        for (Work entry : work) {
            CompoundTag task = entry.tag;
            if (!task.getBoolean("Active")) {
                continue;
            } else if (!task.contains(NATIVE_COST)) {
                anyNormal = true;
                continue;
            }

            double fee = task.getDouble(NATIVE_COST) * entry.copies;
            double before = nativePaid(task);
            double after = FactoryEnergy.payNative(source, before, fee);
            if (after != before) {
                writeNativePaid(task, after);
                data.setDirty();
            }
            if (after < fee) {
                return false;
            }
        }
        if (!anyNormal) {
            return true;
        }

        double paid = FactoryEnergy.pay(source, credit, standardRoundCost);
        if (paid != credit) {
            credit = paid;
            data.setDirty();
        }
        // Small tolerance for floating-point rounding.
        return credit + 1e-06 >= standardRoundCost;
    }

    private static double nativePaid(CompoundTag task) {
        double paid = task.getDouble(NATIVE_PAID);
        // NaN, infinite, negative and missing values all count as nothing paid.
        return Double.isFinite(paid) && paid > 0D ? paid : 0D;
    }

    private static void writeNativePaid(CompoundTag task, double paid) {
        if (paid > 0D) {
            task.putDouble(NATIVE_PAID, paid);
        } else {
            // Removing the key at zero lets the tag merge again in append, which refuses to merge
            // tags that carry a payment.
            task.remove(NATIVE_PAID);
        }
    }

    /**
     * field is "Outputs" for a completed entry and "Inputs" for a canceled one; amounts are per
     * copy.
     */
    private record Transfer(Work work, String field, Map<AEKey, Long> amounts) {
    }

    /**
     * full is how many copies are fully covered; partial is the amount already accepted towards
     * the next copy.
     */
    private record Allocation(AEKey key, long amount, int full, long partial) {
    }

    /**
     * Demand for each key is summed over all entries, with saturation, and inserted into grid
     * storage in a single call per key. The accepted amount is clamped into [0, demand]. The
     * accepted amounts are then handed out to entries in work order by retain, which reduces the
     * map as it goes, so earlier entries are served first.
     */
    private void flush(IGrid grid, IActionSource source, HolderLookup.Provider registries) {
        List<Transfer> transfers = new ArrayList<>();
        Map<AEKey, Long> demand = new LinkedHashMap<>();
        for (Work entry : work) {
            boolean complete = entry.tag.getBoolean("Complete");
            boolean canceled = !complete && canceled(entry);
            if (!complete && !canceled) {
                continue;
            }
            String field = complete ? "Outputs" : "Inputs";
            Map<AEKey, Long> per = FactoryAmounts.load(entry.tag.getList(field, Tag.TAG_COMPOUND), registries);
            if (per == null) {
                continue;
            }
            transfers.add(new Transfer(entry, field, per));
            per.forEach((key, amount) -> demand.merge(key, saturatedProduct(amount, entry.copies),
                    FactoryProcessor::saturatedSum));
        }

        MEStorage storage = grid.getStorageService().getInventory();
        demand.replaceAll((key, amount) -> Math.clamp(
                storage.insert(key, amount, Actionable.MODULATE, source), 0L, amount));
        Map<Work, List<Work>> replacements = new IdentityHashMap<>();
        for (Transfer transfer : transfers) {
            // An entry with nothing to return counts as progressed; retain then returns no pieces,
            // so the entry is removed.
            boolean progressed = transfer.amounts().isEmpty() || transfer.amounts().keySet().stream()
                    .anyMatch(key -> demand.get(key) > 0L);
            if (!progressed) {
                continue;
            }

            replacements.put(transfer.work(), retain(transfer, demand, registries));
        }
        if (!replacements.isEmpty()) {
            List<Work> next = new ArrayList<>();
            for (Work entry : work) {
                // Entries without a replacement are kept as they are, and append merges neighbours
                // that became equal again.
                for (Work replacement : replacements.getOrDefault(entry, List.of(entry))) {
                    append(next, replacement.tag, replacement.copies);
                }
            }
            work.clear();
            work.addAll(next);
            // Splitting and removing entries changes the counters, so they are rebuilt from the
            // new list.
            reindex();
            displayCache = null;
            data.setDirty();
        }
        // Cancellations are pruned after the queue has been rebuilt.
        data.pruneCancellations();
    }

    /**
     * Splits an entry at every copy index where the amount still owed changes. For example, 5
     * copies needing A:3 each with 8 accepted give full 2 and partial 2, so the boundaries are
     * {0,2,3,5}. Copies 0-2 are fully delivered and dropped, copy 2 keeps A:1, and copies 3-5 keep
     * A:3, which is 7 owed in total.
     */
    private static List<Work> retain(Transfer transfer, Map<AEKey, Long> accepted, HolderLookup.Provider registries) {
        Work entry = transfer.work();
        List<Allocation> allocations = new ArrayList<>();
        Set<Integer> boundaries = new TreeSet<>();
        boundaries.add(0);
        boundaries.add(entry.copies);
        transfer.amounts().forEach((key, required) -> {
            long take = Math.min(accepted.get(key), saturatedProduct(required, entry.copies));
            accepted.put(key, accepted.get(key) - take);
            // full is at most copies, because take never exceeds required times copies.
            int full = (int) (take / required);
            long partial = take % required;
            allocations.add(new Allocation(key, required, full, partial));
            boundaries.add(full);
            if (partial > 0L) {
                boundaries.add(full + 1);
            }
        });

        List<Work> retained = new ArrayList<>();
        int previous = 0;
        for (int boundary : boundaries) {
            // Boundaries from several keys are merged, so within each segment every key owes the
            // same amount per copy.
            if (boundary == previous) {
                continue;
            }
            Map<AEKey, Long> remainder = new LinkedHashMap<>();
            for (Allocation allocation : allocations) {
                long amount = previous < allocation.full() ? 0L
                        : allocation.amount() - (previous == allocation.full() ? allocation.partial() : 0L);
                if (amount > 0L) {
                    remainder.put(allocation.key(), amount);
                }
            }
            if (!remainder.isEmpty()) {
                CompoundTag task = entry.tag.copy();
                task.put(transfer.field(), FactoryAmounts.save(remainder, registries));
                append(retained, task, boundary - previous);
            }
            previous = boundary;
        }
        return retained;
    }

    private static long saturatedProduct(long amount, int copies) {
        // Caps at Long.MAX_VALUE instead of wrapping. copies is positive here, because append
        // never stores a count below 1.
        return amount > Long.MAX_VALUE / copies ? Long.MAX_VALUE : amount * copies;
    }

    private static long saturatedSum(long left, long right) {
        // Caps the sum at Long.MAX_VALUE instead of wrapping.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private static void append(List<Work> target, CompoundTag task, int copies) {
        // Non-positive counts are dropped, which also removes pieces that end up empty after a
        // split.
        if (copies <= 0) {
            return;
        }
        // Equal consecutive tasks merge only when no native payment is attached.
        if (!target.isEmpty() && !task.contains(NATIVE_PAID) &&
                target.getLast().tag.equals(task)) {
            target.getLast().copies += copies;
        } else {
            target.add(new Work(task, copies));
        }
    }

    private void reindex() {
        // Everything is recomputed from scratch from the entries, including complete and canceled
        // ones.
        queued = 0;
        active = 0;
        recipeCounts.clear();
        jobCounts.clear();
        for (Work entry : work) {
            queued += entry.copies;
            if (entry.tag.getBoolean("Active")) {
                active += entry.copies;
            }
            recipeCounts.merge(entry.recipe, entry.copies, Integer::sum);
            jobCounts.merge(entry.job, entry.copies, Integer::sum);
        }
    }

    private void clearActive() {
        // Only the flags are cleared; entries that were split for the round stay separate until a
        // later rebuild merges them.
        work.forEach(entry -> entry.tag.putBoolean("Active", false));
        active = 0;
        standardRoundCost = FactoryEnergy.ROUND_COST;
        timeExpandedRound = false;
    }

    private record ValidationKey(CompoundTag pattern, ListTag inputs, ListTag outputs) {
    }

    /**
     * A null recipe means validation failed. missing marks unloadable inputs or an unavailable
     * chemical, and a negative nativeEnergyAE means the recipe has no native cost.
     */
    private record Validated(String recipe, boolean missing, int multiplier, Map<AEKey, Long> remainders,
            double nativeEnergyAE) {
    }

    private Validated validate(FactoryControllerBlockEntity owner, CompoundTag task,
            HolderLookup.Provider registries) {
        // Inputs that cannot be loaded are reported as missing, the same as an unavailable
        // chemical.
        Map<AEKey, Long> inputs = FactoryAmounts.load(task.getList("Inputs", Tag.TAG_COMPOUND), registries);
        if (inputs == null || chemicalUnavailable(task)) {
            return new Validated(null, true, 1, Map.of(), -1D);
        }
        AEKey key = AEKey.fromTagGeneric(registries, task.getCompound("Pattern"));
        IPatternDetails pattern = key instanceof AEItemKey item ? decode(item, owner) : null;
        // The match must use exactly the stored inputs, so a recipe whose inputs changed since the
        // push fails here.
        var usable = pattern == null ? null : cachedMatch(owner, pattern, inputs);
        if (usable != null) {
            return new Validated(usable.recipe(), false, usable.parallelMultiplier(), usable.remainders(),
                    usable.nativeEnergyAE());
        }
        return new Validated(null, false, 1, Map.of(), -1D);
    }

    private boolean canceled(Work task) {
        return data.canceled(task.job);
    }

    private void pause(int reason) {
        if (reason == UNFORMED) {
            processingStructureChecked = false;
        }
        // A pause repeated with the same reason and no progress leaves validationRequired as it
        // is. A new reason, or progress that gets lost, forces validation again.
        if (state != reason || progress != 0) {
            validationRequired = true;
        }
        state = reason;
        resetProgress();
    }

    private void resetProgress() {
        if (progress != 0) {
            progress = 0;
            data.setDirty();
        }
    }

    private int capacity(FactoryControllerBlockEntity owner) {
        // The total queue capacity depends on the intake parallel, the kind slots and the number
        // of bulk recipe kinds.
        return FactoryRoundPlanner.totalQueue(intakeParallel(owner), kindSlots(owner),
                bulkRecipeKinds);
    }

    private int maximumRecipeQueue(FactoryControllerBlockEntity owner, int multiplier) {
        return FactoryRoundPlanner.recipeQueue(
                intakeParallel(owner), kindSlots(owner), multiplier);
    }

    private static int intakeParallel(FactoryControllerBlockEntity owner) {
        int configured = FactoryUpgradeCards.parallel(owner);
        int requested = MachineTime.requestedRate(owner);
        // The accelerated parallel is used only when the requested machine time rate is above 1.
        return requested <= 1 ? configured : FactoryRoundPlanner.acceleratedParallel(
                configured, requested, FactoryUpgradeCards.durationTicks(owner));
    }

    private int kindSlots(FactoryControllerBlockEntity owner) {
        // There is always at least one kind slot, plus one for each MEKANISM_STACK card.
        return 1 + FactoryUpgradeCards.count(owner, FactoryUpgradeCards.Kind.MEKANISM_STACK);
    }

    private static IPatternDetails decode(AEItemKey key, FactoryControllerBlockEntity owner) {
        try {
            // A pattern that fails to decode is treated as no pattern.
            return PatternDetailsHelper.decodePattern(key, owner.getLevel());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private boolean chemicalUnavailable(CompoundTag task) {
        // Matches the appmek: namespace prefix anywhere in the task's NBT text, and only while
        // chemicals are unavailable.
        return !FactoryRecipes.chemicalsAvailable() && task.toString().contains("appmek:");
    }

    public void refresh(FactoryControllerBlockEntity owner) {
        if (!(owner.getLevel() instanceof ServerLevel level))
            return;
        long gameTime = level.getGameTime();
        var currentHost = host(owner);
        Collection<RecipeHolder<?>> recipes = level.getRecipeManager().getRecipes();
        boolean formed = owner.isFormed();
        var structure = FactoryStructure.definition();
        // The full refresh is skipped within 20 ticks of the last one, while the recipes, the
        // recipe generation and the host are unchanged. It is not skipped when an unformed factory
        // still lists available patterns, so that those get cleared.
        if (refreshed != Long.MIN_VALUE && gameTime - refreshed < 20L &&
                generation == FactoryRecipes.generation() && loadedRecipes == recipes &&
                advertisedHost == currentHost && (formed || available.isEmpty())) {
            return;
        }

        int upgrades = formed ? structure.installedUpgrades(
                FactoryStructures.view(level), owner.formation()) : 0;
        refreshed = gameTime;
        long currentGeneration = FactoryRecipes.generation();
        List<AEItemKey> currentInstalled = new ArrayList<>();
        List<FactoryPatternBlockEntity> patterns = new ArrayList<>();
        Set<ResourceLocation> currentMachines = new LinkedHashSet<>();
        if (formed) {
            // The machine set combines the machines of the installed upgrade bits with the blocks
            // placed in the machine cells. Cells and pattern blocks in unloaded chunks are
            // skipped.
            for (var upgrade : FactoryStructure.Upgrade.values()) {
                if ((upgrades & upgrade.bit()) != 0) {
                    currentMachines.add(upgrade.machine);
                }
            }
            for (var cell : structure.machineCells()) {
                BlockPos position = owner.formation().position(cell.offset());
                if (!level.hasChunkAt(position)) {
                    continue;
                }
                currentMachines.add(BuiltInRegistries.BLOCK.getKey(
                        level.getBlockState(position).getBlock()));
            }
            for (BlockPos offset : FactoryStructure.definition().patternOffsets()) {
                BlockPos position = owner.formation().position(offset);
                if (!level.hasChunkAt(position) ||
                        !(level.getBlockEntity(position) instanceof FactoryPatternBlockEntity pattern)) {
                    continue;
                }
                patterns.add(pattern);
                for (int slot = 0; slot < pattern.getContainerSize(); slot++) {
                    if (!pattern.getItem(slot).isEmpty()) {
                        currentInstalled.add(AEItemKey.of(pattern.getItem(slot)));
                    }
                }
            }
        }

        // The caches are rebuilt only when the installed patterns, the machines or the recipes
        // changed. Clearing matches first makes cachedMatch recompute each pattern against the new
        // machines.
        if (!installed.equals(currentInstalled) || !machines.equals(currentMachines) ||
                generation != currentGeneration || loadedRecipes != recipes) {
            installed = List.copyOf(currentInstalled);
            machines = Set.copyOf(currentMachines);
            matches.clear();
            validationRequired = true;
            generation = currentGeneration;
            loadedRecipes = recipes;
            Map<AEItemKey, IPatternDetails> nextAvailable = new LinkedHashMap<>();
            Set<AEItemKey> nextIllegal = new LinkedHashSet<>();
            illegal = 0;
            chemicalPaused = 0;
            for (AEItemKey key : installed) {
                IPatternDetails pattern = decode(key, owner);
                // While chemicals are unavailable, patterns whose NBT carries the appmek: prefix
                // are counted as paused, not as illegal.
                if (!FactoryRecipes.chemicalsAvailable() &&
                        key.toTagGeneric(level.registryAccess()).toString().contains("appmek:")) {
                    chemicalPaused++;
                } else if (pattern != null && cachedMatch(owner, pattern, null) != null) {
                    nextAvailable.put(key, pattern);
                } else {
                    illegal++;
                    nextIllegal.add(key);
                }
            }
            available = nextAvailable;
            illegalPatterns = Set.copyOf(nextIllegal);
            // matches::get cannot return null here, because only patterns that matched were put
            // into nextAvailable.
            bulkRecipeKinds = (int) nextAvailable.keySet().stream()
                    .map(matches::get)
                    .filter(match -> match.parallelMultiplier() == 1000)
                    .map(FactoryRecipes.Match::recipe).distinct().count();
            queueProviderUpdates(owner);
        }

        for (FactoryPatternBlockEntity pattern : patterns) {
            pattern.updateIllegalPatterns(illegalPatterns);
        }

        // The previous host is queued too, so that it can drop the patterns it advertised.
        if (advertisedHost != currentHost) {
            if (advertisedHost != null) {
                pendingProviderUpdates.add(advertisedHost);
            }
            advertisedHost = currentHost;
            queueProviderUpdates(owner);
        }
    }

    private void queueProviderUpdates(FactoryControllerBlockEntity owner) {
        pendingProviderUpdates.addAll(FactoryUpgradeCards.controllers(owner));
    }

    /**
     * Requests a crafting provider update for every queued controller and empties the queue.
     */
    private void publishProviderUpdates() {
        // A snapshot is taken and the set emptied before any request is sent.
        List<FactoryControllerBlockEntity> updates = List.copyOf(pendingProviderUpdates);
        pendingProviderUpdates.clear();
        for (var controller : updates) {
            ICraftingProvider.requestUpdate(controller.getMainNode());
        }
    }

    /** Refreshes the structure when due and reports whether the factory is formed. */
    public static boolean validStructure(FactoryControllerBlockEntity owner) {
        FactoryStructures.refreshIfDue(owner);
        return owner.isFormed();
    }

    private boolean checkProcessingStart(FactoryControllerBlockEntity owner) {
        // The full structure refresh runs once per processing stretch. After that the cached true
        // is trusted until something clears it.
        if (processingStructureChecked) {
            return true;
        }
        var expected = owner.formation();
        FactoryStructures.refresh(owner);
        // The factory must still be formed, and its formation must be unchanged by the refresh.
        return processingStructureChecked = owner.isFormed() &&
                Objects.equals(expected, owner.formation());
    }

    /**
     * Scans the controller offsets of the processing formation in order. Unloaded chunks, other
     * block entities, and controllers with an inactive or offline node are skipped. Returns null
     * when no controller qualifies or the owner has no level or formation.
     */
    public static FactoryControllerBlockEntity host(FactoryControllerBlockEntity owner) {
        if (owner.getLevel() == null) {
            return null;
        }
        var formation = owner.processingFormation();
        if (formation == null) {
            return null;
        }
        for (var offset : FactoryStructure.definition().controllerOffsets()) {
            BlockPos position = formation.position(offset);
            if (!owner.getLevel().hasChunkAt(position) ||
                    !(owner.getLevel().getBlockEntity(position) instanceof FactoryControllerBlockEntity controller) ||
                    !controller.getMainNode().isActive() ||
                    !controller.getMainNode().isOnline()) {
                continue;
            }

            // The first active controller whose grid also holds a node that is not a
            // factory controller becomes the host.
            var grid = controller.getMainNode().getGrid();
            if (grid != null) {
                for (IGridNode node : grid.getNodes()) {
                    if (!(node.getOwner() instanceof FactoryControllerBlockEntity)) {
                        return controller;
                    }
                }
            }
        }
        return null;
    }

    public List<GenericStack> display(HolderLookup.Provider registries) {
        if (displayCache != null) {
            return displayCache;
        }
        Map<AEKey, Long> result = new LinkedHashMap<>();
        // While a round is active, only the active tasks are shown; otherwise every task that is
        // not canceled is shown.
        boolean activeOnly = activeCount() > 0;
        for (var entry : work) {
            CompoundTag task = entry.tag;
            if (canceled(entry) || activeOnly && !task.getBoolean("Active")) {
                continue;
            }
            GenericStack output;
            try {
                output = GenericStack.readTag(registries, task.getCompound("Display"));
            } catch (RuntimeException ignored) {
                continue;
            }
            // At most 9 distinct outputs are listed; further tasks can only add to outputs already
            // in the list.
            if (output == null || result.size() >= 9 && !result.containsKey(output.what())) {
                continue;
            }
            // Each amount is multiplied by the copy count with exact arithmetic, so an overflow
            // throws instead of wrapping.
            result.merge(output.what(), Math.multiplyExact(output.amount(), entry.copies), Math::addExact);
        }
        displayCache = result.entrySet().stream()
                .map(entry -> new GenericStack(entry.getKey(), entry.getValue())).toList();
        return displayCache;
    }

    private FactoryRecipes.Match cachedMatch(FactoryControllerBlockEntity owner,
                                             IPatternDetails pattern, Map<AEKey, Long> inputs) {
        // Only processing patterns are accepted.
        if (!(pattern instanceof AEProcessingPattern)) {
            return null;
        }
        // Results are keyed by the pattern definition alone, so the cache is only valid for the
        // current machine set; refresh clears it when the machines change.
        AEItemKey key = pattern.getDefinition();
        if (!matches.containsKey(key)) {
            matches.put(key, FactoryRecipes.match(owner.getLevel(), machines, pattern, null));
        }
        FactoryRecipes.Match match = matches.get(key);
        // Null inputs skip the input check, which is used for plain availability tests. Otherwise
        // the inputs must equal the match inputs exactly.
        return match == null || inputs != null && !match.inputs().equals(inputs) ? null : match;
    }

    public CompoundTag save() {
        var tag = new CompoundTag();
        var list = new ListTag();
        for (Work entry : work) {
            CompoundTag task = entry.tag.copy();
            // Copies is written only when there is more than one copy; load reads a missing value
            // as 1.
            if (entry.copies > 1) {
                task.putInt("Copies", entry.copies);
            }
            list.add(task);
        }
        tag.put("Work", list);
        tag.putDouble("PaidAE", credit);
        // The round cost is saved only for an expanded round, because load uses its presence to
        // keep Active flags.
        if (timeExpandedRound) {
            tag.putDouble("ExpandedRoundCost", standardRoundCost);
        }
        tag.putInt("Duration", duration);
        tag.putInt("Parallel", roundParallel);
        tag.putInt("Kinds", roundKinds);
        if (paidTiers != 0) {
            tag.putInt("PaidInstallerTiers", paidTiers);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        processingStructureChecked = false;
        paidTiers = tag.getInt("PaidInstallerTiers") & FactoryMachineTiers.PAID_MASK;
        work.clear();
        displayCache = null;
        validationRequired = true;
        double storedTotal = tag.getDouble("ExpandedRoundCost");
        // A missing or out-of-range cost, including one outside [ROUND_COST, 8.192E06], falls back
        // to the base cost with no expanded round.
        timeExpandedRound = Double.isFinite(storedTotal) &&
                storedTotal >= FactoryEnergy.ROUND_COST &&
                storedTotal <= 8.192E06;
        standardRoundCost = timeExpandedRound ? storedTotal : FactoryEnergy.ROUND_COST;
        for (Tag element : tag.getList("Work", Tag.TAG_COMPOUND)) {
            CompoundTag task = ((CompoundTag) element).copy();
            int copies = task.contains("Copies", Tag.TAG_INT) ? task.getInt("Copies") : 1;
            task.remove("Copies");
            // Active tasks are kept only for a saved expanded round.
            if (!timeExpandedRound || task.getBoolean("Complete")) {
                task.putBoolean("Active", false);
            }
            append(work, task, copies);
        }
        // The counters are rebuilt from the loaded entries, so active counts only the Active flags
        // that survived.
        reindex();
        double value = tag.getDouble("PaidAE");
        // The restored credit is clamped into [0, standardRoundCost]; a non-finite value becomes
        // 0.
        credit = Double.isFinite(value) ? Math.clamp(value, 0D, standardRoundCost) : 0D;
        // The round geometry is at least 1. If it differs from the current upgrades, the first
        // tick restarts the round.
        duration = Math.max(1, tag.getInt("Duration"));
        roundParallel = Math.max(1, tag.getInt("Parallel"));
        roundKinds = Math.max(1, tag.getInt("Kinds"));
        progress = 0;
    }
}
