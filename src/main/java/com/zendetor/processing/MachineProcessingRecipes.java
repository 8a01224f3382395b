/*
 * Groups every processing recipe by machine short name into a Catalog of disabled products,
 * surviving additions and item-capacity limits. The catalogs are cached per RecipeManager. A
 * cached snapshot is reused only while getRecipes returns the same object; any other object
 * triggers a full rebuild for all machines. forMachine is synchronized because the cache map is
 * shared and not thread-safe.
 */
package com.zendetor.processing;

import appeng.api.config.PowerUnit;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

/// Per-machine catalogues of custom processing rules, cached per recipe manager and rebuilt
/// whenever its loaded recipes change.
public final class MachineProcessingRecipes {
    private MachineProcessingRecipes() {}

    public record Catalog(Set<ResourceLocation> disabled,
                          List<RecipeHolder<MachineProcessingRecipe>> additions,
                          int inputLimit,
                          int outputLimit) {
        /// Determines whether this catalogue permits the machine to manufacture a primary output.
        public boolean allowsPrimary(ResourceLocation product) {
            // A null product is allowed. With disabled {minecraft:iron_ingot}, that id returns
            // false and every other id returns true.
            return product == null || !disabled.contains(product);
        }

        /// Convenience form for callers operating on concrete crafting outputs.
        public boolean allowsPrimary(ItemStack stack) {
            // An empty stack counts as allowed without a registry lookup.
            return stack.isEmpty()
                    || allowsPrimary(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }

        /// Inert accessors: nothing is excluded and no energy is overridden.
        public Set<ResourceLocation> excluded() {
            return Set.of();
        }

        public Map<ResourceLocation, Double> fees() {
            return Map.of();
        }

        public boolean allows(ResourceLocation id) {
            return true;
        }

        public double energy(ResourceLocation id, double fallback) {
            return fallback;
        }

        public long fe(ResourceLocation id, long fallback) {
            return fallback;
        }
    }

    /// Converts AE energy to FE, rounded to the nearest unit.
    public static long fe(double energy) {
        // Math.round rounds half up and saturates at the long range instead of overflowing.
        return Math.round(PowerUnit.AE.convertTo(PowerUnit.FE, energy));
    }

    /**
     * Returned when there is no level, the type is unbound, or the machine has no rules: nothing
     * is disabled and both limits are 0.
     */
    private static final Catalog EMPTY = new Catalog(Set.of(), List.of(), 0, 0);
    private record Snapshot(Object loaded, Map<String, Catalog> catalogs) {}
    /**
     * Weak keys let a discarded recipe manager and its snapshot be collected.
     */
    private static final Map<RecipeManager, Snapshot> CACHE = new WeakHashMap<>();

    public static synchronized Catalog forMachine(Level level, String machine) {
        // TYPE.get would fail before the deferred registry binds the type, so an unbound type
        // yields EMPTY.
        if (level == null || !MachineProcessingRecipe.TYPE.isBound()) return EMPTY;
        var manager = level.getRecipeManager();
        var loaded = manager.getRecipes();
        var snapshot = CACHE.get(manager);
        // The check compares references, not contents.
        if (snapshot == null || snapshot.loaded() != loaded) {
            // Sorting by id before grouping keeps each machine's additions in id order, because
            // groupingBy preserves encounter order.
            var grouped = manager.getAllRecipesFor(MachineProcessingRecipe.TYPE.get()).stream()
                    .sorted(Comparator.comparing(RecipeHolder::id))
                    .collect(Collectors.groupingBy(h -> h.value().machine()));
            snapshot = new Snapshot(loaded, grouped.entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> build(e.getValue()))));
            CACHE.put(manager, snapshot);
        }
        return snapshot.catalogs().getOrDefault(machine, EMPTY);
    }

    private static Catalog build(List<RecipeHolder<MachineProcessingRecipe>> rules) {
        // Disabling applies only to the machine's own rules, since each group holds one machine.
        var disabled = rules.stream().flatMap(h -> h.value().disabledProduct().stream())
                .collect(Collectors.toUnmodifiableSet());
        var additions = rules.stream()
                .filter(h -> h.value().disabledProduct().isEmpty())
                .filter(h -> !disabled.contains(h.value().outputs().getFirst().what().getId()))
                .toList();
        // Limits are taken over surviving additions only, so a disabled addition's oversized
        // stacks do not raise them.
        var input = limit(additions.stream().flatMap(h -> h.value().inputs().stream()));
        var output = limit(additions.stream().flatMap(h -> h.value().outputs().stream()));
        return new Catalog(disabled, additions, input, output);
    }

    /// Largest oversized item amount, rounded up to a multiple of 64; 0 if none exceeds its stack size.
    private static int limit(Stream<GenericStack> stacks) {
        // Fluids and stacks within their item's max stack size are ignored. For an amount of 100
        // of a 64-stack item, (100 + 63) / 64 * 64 = 128. For 2,147,483,647 the long result
        // 2,147,483,648 is capped to MAX_ITEM_CAPACITY before the int cast.
        var amount = stacks.filter(s -> s.what() instanceof AEItemKey item
                        && s.amount() > item.toStack().getMaxStackSize())
                .mapToLong(GenericStack::amount).max().orElse(0);
        return amount == 0 ? 0 : (int) Math.min(MachineProcessingRecipe.MAX_ITEM_CAPACITY,
                ((amount + 63) / 64) * 64);
    }
}
