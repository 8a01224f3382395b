/*
 * Builds and caches the list of Energizing recipes the machine can run, sums rod stats from slots
 * 0–15 into capacity and transfer, and plans which input items satisfy a recipe. all() puts
 * extension additions first, in their own order, followed by the Powah energizing recipes the
 * extensions allow, sorted by id and with their energy possibly overridden. It drops invalid
 * entries and caches the list per recipe manager. plan() matches ingredients to individual items
 * so that no item serves two ingredients.
 */
package com.zendetor.energizing;

import appeng.api.config.PowerUnit;

import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

import owmii.powah.Powah;
import owmii.powah.block.Tier;
import owmii.powah.block.energizing.EnergizingRecipe;
import owmii.powah.block.energizing.EnergizingRodBlock;

/** Sorted Energizing recipe catalog, rod totals and input planning. */
public final class EnergizingRecipes {
    private EnergizingRecipes() {}

    public record Rod(long capacity, long rate) {}

    /**
     * Non-rods give zero stats, and negative config values are clamped to 0.
     */
    public static Rod rodStats(ItemStack stack) {
        if (!rod(stack)) return NO_ROD;
        EnergizingRodBlock rod = (EnergizingRodBlock) ((BlockItem) stack.getItem()).getBlock();
        return new Rod(Math.max(0, rod.getConfig().getCapacity((Tier) rod.getVariant())),
                Math.max(0, rod.getConfig().getTransfer((Tier) rod.getVariant())));
    }

    /**
     * Saturating addition for non-negative values: (Long.MAX_VALUE - 5) + 10 yields
     * Long.MAX_VALUE.
     */
    public static long sum(long first, long second) {
        return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
    }

    public static Rod totals(Container inventory) {
        long capacity = 0;
        long transfer = 0;
        // Slots 0–15 are rod slots; non-rod items there add nothing.
        for (int slot = 0; slot < 16; slot++) {
            Rod rod = rodStats(inventory.getItem(slot));
            capacity = sum(capacity, rod.capacity());
            transfer = sum(transfer, rod.rate());
        }
        return new Rod(capacity, transfer);
    }

    /**
     * One single-item stack for each registered item whose block is an energizing rod.
     */
    public static List<ItemStack> rods() {
        return BuiltInRegistries.ITEM.stream().map(ItemStack::new).filter(EnergizingRecipes::rod).toList();
    }

    /** A recipe's ingredients, output and FE cost. */
    public record Entry(ResourceLocation id, List<Ingredient> ingredients, ItemStack output, long energy) {}

    /**
     * The fields that decide whether a cached list is still current: the recipe collection
     * instance, the Powah ratio and the AE-to-FE conversion, stored as raw bits.
     */
    private record Catalog(Object recipes, double powahRatio, long fePerAe, List<Entry> entries) {}

    /**
     * Weak keys let an entry go once its recipe manager is no longer referenced; access happens
     * only inside synchronized methods.
     */
    private static final Map<RecipeManager, Catalog> CACHE = new WeakHashMap<>();

    public static synchronized void invalidate() {
        CACHE.clear();
    }

    public static boolean rod(ItemStack stack) {
        return stack.getItem() instanceof BlockItem item && item.getBlock() instanceof EnergizingRodBlock;
    }

    private static final Rod NO_ROD = new Rod(0, 0);

    public static synchronized List<Entry> all(Level level) {
        if (level == null) return List.of();
        RecipeManager manager = level.getRecipeManager();
        Collection<RecipeHolder<?>> recipes = manager.getRecipes();
        double ratio = Powah.config().general.energizing_energy_ratio;
        // Kept as raw bits so the cache check is an exact comparison.
        long fePerAe = Double.doubleToLongBits(PowerUnit.AE.convertTo(PowerUnit.FE, 1));
        Catalog cached = CACHE.get(manager);
        // A cache hit requires the same collection instance and an unchanged ratio and conversion;
        // anything else rebuilds the list.
        if (cached != null && cached.recipes() == recipes && cached.powahRatio() == ratio
                && cached.fePerAe() == fePerAe) return cached.entries();
        var extensions = MachineProcessingRecipes.forMachine(level, "energizing");
        Stream<Entry> additions = extensions.additions().stream().map(holder -> new Entry(holder.id(),
                holder.value().itemInputs(),
                holder.value().getResultItem(level.registryAccess()),
                MachineProcessingRecipes.fe(holder.value().energy() < 0 ? 4_000d
                : holder.value().energy())));
        Stream<Entry> powah = recipes.stream()
                .filter(holder -> holder.value() instanceof EnergizingRecipe && extensions.allows(holder.id()))
                .map(holder -> {
                    EnergizingRecipe recipe = (EnergizingRecipe) holder.value();
                    return new Entry(holder.id(), List.copyOf(recipe.getIngredients()),
                            recipe.getResultItem(level.registryAccess()).copy(), Math.max(0, recipe.getScaledEnergy()));
                })
                .map(entry -> new Entry(entry.id(), entry.ingredients(), entry.output(),
                        extensions.fe(entry.id(), entry.energy())))
                .sorted(Comparator.comparing(entry -> entry.id().toString()));
        // Additions come before Powah recipes, so the processor's first-match search prefers them.
        List<Entry> entries = Stream.concat(additions, powah).filter(EnergizingRecipes::valid).toList();
        CACHE.put(manager, new Catalog(recipes, ratio, fePerAe, entries));
        return entries;
    }

    public static boolean valid(Entry entry) {
        // Requires a non-empty output, 1 to 9 ingredients to fit the nine input slots, and at
        // least one matching item per ingredient.
        return !entry.output().isEmpty() && entry.ingredients().size() > 0
                && entry.ingredients().size() <= 9
                && entry.ingredients().stream().allMatch(ingredient -> !ingredient.isEmpty()
                && ingredient.getItems().length > 0);
    }

    public static boolean material(Level level, ItemStack stack) {
        // Goes through all(), so it uses the cached catalog when that is still current.
        return !stack.isEmpty() && all(level).stream().anyMatch(entry -> entry.ingredients().stream()
                .anyMatch(ingredient -> ingredient.test(stack)));
    }

    /**
     * Matches each ingredient to a single input item by bipartite matching rather than summing slots.
     * Returns how many items to take from each input slot, or null when the inputs cannot satisfy the recipe.
     */
    public static int[] plan(Entry entry, Container inventory) {
        int ingredients = entry.ingredients().size();
        List<Integer> units = new ArrayList<>();
        for (int slot = 0; slot < 9; slot++) {
            // A slot contributes at most one unit per ingredient, since no recipe can use more: 64
            // items with 3 ingredients give 3 units.
            int copies = Math.min(ingredients, inventory.getItem(16 + slot).getCount());
            for (int copy = 0; copy < copies; copy++) units.add(slot);
        }
        // Fewer units than ingredients can never match.
        if (units.size() < ingredients) return null;
        int[] owner = new int[units.size()];
        Arrays.fill(owner, -1);
        for (int ingredient = 0; ingredient < ingredients; ingredient++)
            if (!assign(entry, inventory, units, owner, ingredient, new boolean[units.size()])) return null;
        int[] used = new int[9];
        // Counts the matched units per slot: two ingredients matched to units of slot 16 give
        // used[0] = 2.
        for (int unit = 0; unit < owner.length; unit++) if (owner[unit] >= 0) used[units.get(unit)]++;
        return used;
    }

    private static boolean assign(Entry entry, Container inventory, List<Integer> units, int[] owner,
                                  int ingredient, boolean[] seen) {
        for (int unit = 0; unit < units.size(); unit++) {
            if (!seen[unit] && entry.ingredients().get(ingredient).test(inventory.getItem(16 + units.get(unit)))) {
                seen[unit] = true;
                // A free unit is taken directly; a held unit is taken only if its current
                // ingredient can be moved to another unit.
                if (owner[unit] < 0 || assign(entry, inventory, units, owner, owner[unit], seen)) {
                    owner[unit] = ingredient;
                    return true;
                }
            }
        }
        return false;
    }
}
