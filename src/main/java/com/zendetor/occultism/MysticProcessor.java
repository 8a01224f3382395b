/*
 * Acts as a crafting provider for a multiblock. It publishes the patterns held in its assemblies'
 * slots that match a recipe in the OccultismRecipes catalog and whose pentacle check is ready, and
 * it queues each pushed craft as an NBT job. It then advances those jobs tick by tick, paying
 * energy per step, and inserts finished outputs into grid storage. tick drives everything: it
 * calls inspect (throttled) to rebuild the published set, requests a provider update when that set
 * changes, delivers finished or canceled jobs, then runs one recipe at a time. MysticOrders, keyed
 * by crafting ID, is told when a job is accepted and when it is finished, and is asked whether it
 * was canceled.
 */
package com.zendetor.occultism;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryEnergy;
import com.zendetor.factory.FactoryJobContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MysticProcessor implements ICraftingProvider {

    /**
     * Caches a decoded pattern together with its catalog match and the pentacle check computed for
     * that recipe.
     */
    private record Selection(IPatternDetails pattern, OccultismRecipes.Match match, PentacleRequirements.Check check) {}

    private final MultiblockDisplayBlockEntity owner;
    /**
     * Each job is a CompoundTag with Job, Recipe, Cost, Inputs and Outputs. Duration, Progress,
     * Paid and Done are added as it runs; this list is what save and load persist.
     */
    private final List<CompoundTag> work = new ArrayList<>();
    /**
     * Holds only ready patterns, keyed by pattern definition; pushPattern looks pushed patterns up
     * here.
     */
    private Map<AEItemKey, Selection> published = Map.of();
    private List<IPatternDetails> publishedPatterns = List.of();
    /**
     * Long.MIN_VALUE is a sentinel that makes the next inspect run regardless of throttling.
     */
    private long inspectedAt = Long.MIN_VALUE;
    /**
     * Set by inspect when the published keys change; tick clears it after requesting a provider
     * update.
     */
    private boolean announce;
    /**
     * The largest shortage per item across all matched patterns, shown by the display.
     */
    private List<ItemStack> missing = List.of();
    private ResourceLocation visual;
    /**
     * visualEnd stays 0 while the visual runs; once set, tick clears the visual 20 ticks later.
     */
    private long visualStart;
    private long visualEnd;
    /**
     * Mirror the last job advanced in tick, for display only.
     */
    private int progress;
    private int duration;

    public MysticProcessor(MultiblockDisplayBlockEntity owner) {
        this.owner = owner;
    }

    public List<ItemStack> missing() {
        return missing;
    }

    public ResourceLocation visual() {
        return visual;
    }

    public long visualStart() {
        return visualStart;
    }

    public long visualEnd() {
        return visualEnd;
    }

    public int progress() {
        // Per-mille completion, capped at 1000. For example, progress 3 of duration 8 gives 375;
        // zero duration gives 0.
        return duration == 0 ? 0 : Math.min(1000, progress * 1000 / duration);
    }

    public int activeDuration() {
        return duration;
    }

    public boolean hasWork() {
        return !work.isEmpty();
    }

    public void invalidate() {
        inspectedAt = Long.MIN_VALUE;
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        return owner.formed() ? publishedPatterns : List.of();
    }

    @Override
    public boolean isBusy() {
        // Queue limit is twice the parallel count, never below 2: parallel 3 allows 6 jobs, and
        // parallel 0 still allows 2.
        return !owner.formed() || work.size() >= Math.max(2, owner.mysticParallel() * 2);
    }

    @Override
    public boolean pushPattern(IPatternDetails details, KeyCounter[] input) {
        // A push is only accepted inside a job context that supplies a live crafting link.
        var link = FactoryJobContext.current();
        if (link == null || link.isCanceled() || !(owner.getLevel() instanceof ServerLevel level) || isBusy()) {
            return false;
        }
        var selected = published.get(details.getDefinition());
        if (selected == null || !owner.getMainNode().isActive()) {
            return false;
        }
        try {
            // Re-matches against the current catalog rather than the cached match, and requires
            // the pushed amounts to equal the recipe's inputs and outputs exactly.
            var match = OccultismRecipes.match(OccultismRecipes.catalog(level), selected.pattern());
            if (match == null
                    || !FactoryAmounts.of(input).equals(match.inputs())
                    || !FactoryAmounts.of(details.getOutputs()).equals(match.outputs())) {
                return false;
            }
            // Supplies may have changed since inspect, so the pentacle check is rerun here.
            var check = PentacleRequirements.select(match.recipe(), owner.mysticSupplies());
            if (!check.ready()) {
                return false;
            }
            var orders = MysticOrders.get(level.getServer());
            if (orders.canceled(link.getCraftingID())) {
                return false;
            }
            var lookup = level.registryAccess();
            var job = new CompoundTag();
            job.putUUID("Job", link.getCraftingID());
            job.putString("Recipe", match.recipe().id().toString());
            job.putLong("Cost", match.recipe().energy());
            job.put("Inputs", FactoryAmounts.save(match.inputs(), lookup));
            // Stored outputs are the recipe outputs plus any returned items, summed per key.
            // Output A×1 with return A×1 stores A×2.
            var outputs = new java.util.LinkedHashMap<AEKey, Long>(match.outputs());
            match.returns().forEach((key, amount) -> outputs.merge(key, amount, Long::sum));
            job.put("Outputs", FactoryAmounts.save(outputs, lookup));
            work.add(job);
            orders.accept(link.getCraftingID());
            owner.setChanged();
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    public void inspect(ServerLevel level, long time) {
        // Skips work within 10 ticks of the last inspection. A time earlier than inspectedAt, or
        // the sentinel, forces a rerun.
        if (inspectedAt != Long.MIN_VALUE && time >= inspectedAt && time - inspectedAt < 10) {
            return;
        }
        inspectedAt = time;
        var next = new java.util.LinkedHashMap<AEItemKey, Selection>();
        // Reusing previously decoded patterns avoids decoding them again each pass.
        var previous = published;
        var shortages = new java.util.LinkedHashMap<Item, Integer>();
        var catalog = OccultismRecipes.catalog(level);
        // Within one pass, the same pattern key is decoded once, and each recipe's pentacle check
        // runs once, even across assemblies.
        var decoded = new java.util.LinkedHashMap<AEItemKey, Selection>();
        var checks = new java.util.LinkedHashMap<ResourceLocation, PentacleRequirements.Check>();
        // Each assembly receives a bitmask of illegal slots; the 36 slots fit in a long. When
        // unformed, every mask is 0 and nothing is published.
        for (var assembly : owner.mysticAssemblies()) {
            long illegal = 0L;
            if (owner.formed()) {
                for (int slot = 0; slot < 36; slot++) {
                    var stack = assembly.getTerminalPatternInventory().getStackInSlot(slot);
                    if (stack.isEmpty()) {
                        continue;
                    }
                    var key = AEItemKey.of(stack);
                    try {
                        Selection selection;
                        if (decoded.containsKey(key)) {
                            selection = decoded.get(key);
                        } else {
                            var encoded = previous.containsKey(key)
                                    ? previous.get(key).pattern()
                                    : PatternDetailsHelper.decodePattern(key, level);
                            var match = encoded == null ? null : OccultismRecipes.match(catalog, encoded);
                            selection = match == null ? null : new Selection(
                                    encoded,
                                    match,
                                    checks.computeIfAbsent(match.recipe().id(),
                                            id -> PentacleRequirements.select(match.recipe(), owner.mysticSupplies())));
                            decoded.put(key, selection);
                        }
                        // Undecodable, unmatched or not-ready patterns set their slot bit; slot 5
                        // sets value 32.
                        if (selection == null || !selection.check().ready()) {
                            illegal |= 1L << slot;
                        }
                        if (selection != null) {
                            if (selection.check().ready()) {
                                // When the same pattern sits in several slots, the first one seen
                                // is kept.
                                next.putIfAbsent(key, selection);
                            }
                            // Shortages are gathered from every matched pattern, ready or not.
                            mergeMax(shortages, selection.check().missing());
                        }
                    } catch (RuntimeException ignored) {
                        illegal |= 1L << slot;
                    }
                }
            }
            assembly.setMysticIllegalSlots(illegal);
        }
        published = next;
        // Rebuilds the pattern list and flags an announcement only when the key set changes; order
        // follows slot scan order.
        if (!previous.keySet().equals(next.keySet())) {
            publishedPatterns = next.values().stream().map(Selection::pattern).toList();
            announce = true;
        }
        var changed = stacks(shortages);
        // Syncs the display only when the shortage list actually differs.
        if (!ItemStack.listMatches(missing, changed)) {
            missing = changed;
            owner.syncMysticDisplay();
        }
    }

    private static void mergeMax(Map<Item, Integer> out, List<ItemStack> stacks) {
        // Keeps the maximum, not the sum: two patterns each short 2 of one item give 2.
        stacks.forEach(stack -> out.merge(stack.getItem(), stack.getCount(), Math::max));
    }

    private static List<ItemStack> stacks(Map<Item, Integer> map) {
        return map.entrySet().stream()
                .map(entry -> new ItemStack(entry.getKey(), entry.getValue()))
                .toList();
    }

    public void tick(ServerLevel level) {
        long now = level.getGameTime();
        inspect(level, now);
        if (announce) {
            announce = false;
            ICraftingProvider.requestUpdate(owner.getMainNode());
        }
        // Without an active node the grid is null. Cancellations are still converted, but nothing
        // is delivered or advanced.
        var grid = owner.getMainNode().isActive() ? owner.getMainNode().getGrid() : null;
        if (visualEnd != 0L && now >= visualEnd + 20L) {
            stopVisual();
        }
        if (work.isEmpty()) {
            duration = 0;
            progress = 0;
            finishVisual(now);
            return;
        }
        var lookup = level.registryAccess();
        var orders = MysticOrders.get(level.getServer());
        boolean changed = false;
        var source = IActionSource.ofMachine(owner);
        // Iterates a copy because finished jobs are removed from work inside the loop.
        for (var job : List.copyOf(work)) {
            // A canceled job turns its inputs into its outputs, so the inputs are returned to
            // storage on delivery.
            if (!job.getBoolean("Done") && orders.canceled(job.getUUID("Job"))) {
                job.put("Outputs", job.getList("Inputs", Tag.TAG_COMPOUND).copy());
                job.remove("Inputs");
                job.putBoolean("Done", true);
                changed = true;
            }
            if (grid == null || !job.getBoolean("Done")) {
                continue;
            }
            var outputs = FactoryAmounts.load(job.getList("Outputs", Tag.TAG_COMPOUND), lookup);
            if (outputs == null) {
                continue;
            }
            var storage = grid.getStorageService().getInventory();
            for (var entry : outputs.entrySet()) {
                // The inserted amount is kept between 0 and the amount offered, so the remainder
                // never goes negative.
                long moved = Math.clamp(storage.insert(entry.getKey(), entry.getValue(), Actionable.MODULATE, source), 0, entry.getValue());
                if (moved > 0L) {
                    entry.setValue(entry.getValue() - moved);
                    changed = true;
                }
            }
            outputs.values().removeIf(amount -> amount == 0L);
            // A fully delivered job is dropped and its order finished. Otherwise the remainder is
            // saved, and delivery resumes next tick.
            if (outputs.isEmpty()) {
                work.remove(job);
                orders.finish(job.getUUID("Job"));
                changed = true;
            } else if (changed) {
                job.put("Outputs", FactoryAmounts.save(outputs, lookup));
            }
        }
        if (changed) {
            owner.setChanged();
        }
        // Delivery still runs while unformed, but no job starts or advances and the visual is
        // cleared.
        if (!owner.formed()) {
            stopVisual();
            return;
        }
        if (grid == null) {
            return;
        }
        var catalog = OccultismRecipes.catalog(level);
        var ready = new ArrayList<CompoundTag>();
        var recipes = new java.util.LinkedHashMap<String, OccultismRecipes.Entry>();
        String selectedId = null;
        boolean active = false;
        // A job already started locks the processor to its recipe
        for (var job : work) {
            // A job counts as started once it has a nonzero Duration and is not done.
            if (job.getBoolean("Done") || job.getInt("Duration") == 0) {
                continue;
            }
            selectedId = job.getString("Recipe");
            active = true;
            break;
        }
        OccultismRecipes.Entry recipe = null;
        PentacleRequirements.Check selected = null;
        // The first not-done job whose recipe exists and passes the pentacle check fixes the
        // recipe, and jobs for other recipes wait. Started jobs are always included. New ones are
        // added only when nothing is started, up to the parallel count: with parallel 2 and three
        // fresh jobs, two start.
        for (var job : work) {
            if (job.getBoolean("Done")) {
                continue;
            }
            var id = job.getString("Recipe");
            if (selectedId != null && !selectedId.equals(id)) {
                continue;
            }
            var candidate = recipes.computeIfAbsent(id, catalog::byId);
            if (candidate == null) {
                continue;
            }
            if (recipe == null) {
                var ready_selection = PentacleRequirements.select(candidate, owner.mysticSupplies());
                if (!ready_selection.ready()) {
                    continue;
                }
                recipe = candidate;
                selected = ready_selection;
                selectedId = id;
            }
            if (job.getInt("Duration") > 0 || (!active && ready.size() < owner.mysticParallel())) {
                ready.add(job);
            }
        }
        // With nothing runnable, the display resets only if no started job exists; started jobs
        // keep their state.
        if (ready.isEmpty() || recipe == null) {
            if (!active) {
                duration = 0;
                progress = 0;
                finishVisual(now);
            }
            return;
        }
        // The owner's confirmation gates only starting a new batch; a started batch continues
        // without it.
        if (!active && !owner.confirmMysticWork()) {
            finishVisual(now);
            return;
        }
        // The visual restarts when the pentacle changes, or when a visual already marked as ending
        // is reused.
        if (!Objects.equals(visual, selected.selected()) || visualEnd != 0L) {
            visual = selected.selected();
            visualStart = now;
            visualEnd = 0L;
            owner.syncMysticDisplay();
        }
        var power = FactoryEnergy.source(grid, source);
        boolean ongoing = false;
        for (var current : ready) {
            if (current.getInt("Duration") != 0) {
                continue;
            }
            // Fire recipes take a single step; others use the owner's duration. A missing or
            // non-positive Cost is filled from the recipe.
            current.putInt("Duration", recipe.fire() ? 1 : owner.mysticDuration());
            if (current.getLong("Cost") <= 0L) {
                current.putLong("Cost", recipe.energy());
            }
        }
        for (var current : ready) {
            duration = current.getInt("Duration");
            progress = current.getInt("Progress");
            // Required is the cumulative energy through the next step. Cost 1000, duration 4 and
            // progress 1 require 500. Paid holds the total paid so far, and payNative tops it up
            // toward required.
            double required = (double) current.getLong("Cost") * (progress + 1) / duration;
            double after = FactoryEnergy.payNative(power, current.getDouble("Paid"), required);
            if (after != current.getDouble("Paid")) {
                current.putDouble("Paid", after);
                changed = true;
            }
            // The small tolerance absorbs floating-point error so a fully paid step is not
            // stalled.
            if (after + 1.0e-6 >= required) {
                current.putInt("Progress", ++progress);
                changed = true;
            }
            if (progress >= duration) {
                current.putBoolean("Done", true);
                // Dropping Inputs from a done job makes drainOnBreak return its outputs instead.
                current.remove("Inputs");
            } else {
                ongoing = true;
            }
        }
        if (changed) {
            owner.setChanged();
        }
        if (!ongoing) {
            finishVisual(now);
        }
    }

    private void finishVisual(long time) {
        // Records the end time once; repeated calls leave it unchanged until a new visual starts.
        if (visual != null && visualEnd == 0L) {
            visualEnd = time;
            owner.syncMysticDisplay();
        }
    }

    public void stopVisual() {
        if (visual == null) {
            return;
        }
        visual = null;
        visualEnd = 0L;
        owner.syncMysticDisplay();
    }

    public ListTag save() {
        var list = new ListTag();
        // Copies the jobs so later changes to work do not alter the saved list.
        work.forEach(entry -> list.add(entry.copy()));
        return list;
    }

    public void load(ListTag tag) {
        work.clear();
        for (var raw : tag) {
            // Entries without a Job UUID are skipped, since every later stage reads that ID.
            if (raw instanceof CompoundTag compound && compound.hasUUID("Job")) {
                work.add(compound.copy());
            }
        }
    }

    /**
     * Done jobs drop their outputs and others their inputs. Non-item keys are skipped, and amounts
     * are split into max-size stacks: 100 of a 64-stack item drops 64 then 36. Every order is
     * finished and the queue emptied.
     */
    public void drainOnBreak(ServerLevel level) {
        var pos = owner.getBlockPos();
        var orders = MysticOrders.get(level.getServer());
        for (var job : work) {
            var stored = FactoryAmounts.load(
                    job.getList(job.getBoolean("Done") ? "Outputs" : "Inputs", Tag.TAG_COMPOUND),
                    level.registryAccess());
            if (stored == null) {
                continue;
            }
            stored.forEach((key, amount) -> {
                if (!(key instanceof AEItemKey item)) {
                    return;
                }
                long left = amount;
                while (left > 0) {
                    int one = (int) Math.min(left, item.getReadOnlyStack().getMaxStackSize());
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), item.toStack(one));
                    left -= one;
                }
            });
            orders.finish(job.getUUID("Job"));
        }
        work.clear();
    }
}
