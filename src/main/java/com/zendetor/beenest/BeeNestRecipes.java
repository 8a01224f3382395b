/*
 * Builds and caches the bee nest machine entries for a level and defines the Entry type that is
 * matched against input slots. all first takes the additions configured for the bee_nest machine.
 * It then appends built-in defaults that the catalog allows, with fees the catalog may override: a
 * vanilla bee entry, egg conversions, and entries derived from bee spawning, breeding and item
 * conversion recipes. nativeEntries turns spawning recipes into nest, bait and flower entries,
 * giving each species at a nest its own flower. The result is cached per recipe manager until its
 * recipe collection object changes.
 */
package com.zendetor.beenest;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import cy.jdkdigital.productivebees.common.recipe.BeeSpawningRecipe;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivebees.util.BeeCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public final class BeeNestRecipes {

    public static final String MACHINE = "bee_nest";
    public static final int BASE_TICKS = 160;
    /**
     * Default energy fee of each built-in entry; configured additions with a negative energy fall
     * back to it too.
     */
    public static final int FEE = 64_000;

    private static final ResourceLocation HONEY_TREAT =
            ResourceLocation.parse("productivebees:honey_treat");
    /**
     * The flower palette in order: index n marks the n-th child of a breeding pair or the n-th
     * species of a nest, so a group gets at most eight entries.
     */
    static final List<Item> FLOWERS = List.of(Items.ROSE_BUSH, Items.POPPY,
            Items.DANDELION, Items.BLUE_ORCHID, Items.OXEYE_DAISY, Items.CORNFLOWER,
            Items.LILY_OF_THE_VALLEY, Items.SUNFLOWER);
    /**
     * Weak keys let a discarded recipe manager and its snapshot be collected; access is guarded by
     * the lock of all.
     */
    private static final Map<RecipeManager, Snapshot> CACHE = new WeakHashMap<>();

    /**
     * A machine recipe whose inputs and amounts are parallel per slot; with interchangeableParents
     * the first two slots may be swapped as a pair.
     */
    public record Entry(ResourceLocation id, List<Ingredient> inputs, List<Integer> amounts,
            ItemStack output, double fee, boolean interchangeableParents) {

        public Entry(ResourceLocation id, List<Ingredient> inputs, List<Integer> amounts,
                ItemStack output, double fee) {
            this(id, inputs, amounts, output, fee, false);
        }

        /**
         * Copies the lists and the output stack, so later changes to the caller's lists or stack
         * cannot alter the entry.
         */
        public Entry {
            inputs = List.copyOf(inputs);
            amounts = List.copyOf(amounts);
            output = output.copy();
        }

        /**
         * Checks only the item, not the count; with interchangeable parents, slot 0 also takes
         * what slot 1 wants, and slot 1 what slot 0 wants.
         */
        public boolean accepts(int slot, ItemStack stack) {
            return inputs.get(slot).test(stack)
                    || interchangeableParents && slot < 2 && inputs.get(1 - slot).test(stack);
        }

        /**
         * inputAt must return a non-null stack for every slot from 0 to inputs.size() - 1; the
         * straight order is tried first, then the swapped one.
         */
        public boolean matches(IntFunction<ItemStack> inputAt) {
            return matches(inputAt, false) || interchangeableParents && matches(inputAt, true);
        }

        private boolean matches(IntFunction<ItemStack> inputAt, boolean swapParents) {
            for (int slot = 0; slot < inputs.size(); slot++) {
                // When swapped, slot 0 is checked against the second parent's ingredient and
                // amount and slot 1 against the first; later slots keep their own. Example: a
                // breeding entry with amounts 1, 1, 2 needs at least two flowers in slot 2 either
                // way.
                int matchingSlot = swapParents && slot < 2 ? 1 - slot : slot;
                var input = inputAt.apply(slot);
                if (input.getCount() < amounts.get(matchingSlot) || !inputs.get(matchingSlot).test(input)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns a copy so callers cannot change the stored output.
         */
        public ItemStack output() {
            return output.copy();
        }
    }

    /**
     * loaded is the recipe collection the entries were built from, compared by identity to detect
     * a reload.
     */
    private record Snapshot(Object loaded, List<Entry> entries) { }

    /**
     * One nest item from a spawning recipe, paired with one species that recipe spawns.
     */
    private record Source(ResourceLocation recipe, ResourceLocation nest, Ingredient bait,
            ResourceLocation species, ItemStack egg) { }

    /**
     * Key for dropping repeated entries that share a nest, species and bait.
     */
    private record Combination(ResourceLocation nest, ResourceLocation species, Ingredient bait) { }

    /**
     * Synchronized because the shared WeakHashMap is not thread-safe; a null level yields no
     * entries.
     */
    public static synchronized List<Entry> all(Level level) {
        if (level == null) {
            return List.of();
        }
        var manager = level.getRecipeManager();
        Collection<RecipeHolder<?>> loaded = manager.getRecipes();
        var cached = CACHE.get(manager);
        // Reused only while the manager returns the very same collection object; a reload that
        // swaps the collection forces a rebuild.
        if (cached != null && cached.loaded() == loaded) {
            return cached.entries();
        }
        var additionsCatalog = MachineProcessingRecipes.forMachine(level, MACHINE);
        var result = new ArrayList<Entry>();
        // Configured additions come first; each input stack's count becomes its amount, and a
        // negative energy means the default fee.
        for (var recipe : additionsCatalog.additions()) {
            var rule = recipe.value();
            var stacks = rule.inputs().stream()
                    .map(MachineProcessingRecipe::item)
                    .toList();
            var output = MachineProcessingRecipe.item(rule.outputs().getFirst());
            result.add(new Entry(recipe.id(), rule.itemInputs(),
                    stacks.stream().map(ItemStack::getCount).toList(), output,
                    rule.energy() < 0 ? FEE : rule.energy()));
        }
        var defaults = new ArrayList<Entry>();
        // The vanilla bee and egg conversion entries need the honey treat, so both are left out
        // when it is not registered.
        if (BuiltInRegistries.ITEM.containsKey(HONEY_TREAT)) {
            defaults.add(vanillaBee());
            defaults.addAll(eggConversions());
        }
        // Each recipe type is read only when bound, so a missing registration leaves out only the
        // defaults built from it.
        if (ModRecipeTypes.BEE_SPAWNING_TYPE.isBound()) {
            defaults.addAll(nativeEntries(manager.getAllRecipesFor(ModRecipeTypes.BEE_SPAWNING_TYPE.get())));
        }
        if (ModRecipeTypes.BEE_BREEDING_TYPE.isBound()) {
            defaults.addAll(BeeNestBreeding.breeding(
                    manager.getAllRecipesFor(ModRecipeTypes.BEE_BREEDING_TYPE.get())));
        }
        if (ModRecipeTypes.ITEM_CONVERSION_TYPE.isBound()) {
            defaults.addAll(BeeNestBreeding.pollination(
                    manager.getAllRecipesFor(ModRecipeTypes.ITEM_CONVERSION_TYPE.get())));
        }
        // A default survives only if the catalog allows its id, and it is rebuilt with the
        // catalog's energy, which receives the entry's own fee as the fallback.
        for (var entry : defaults) {
            if (additionsCatalog.allows(entry.id())) {
                result.add(new Entry(entry.id(), entry.inputs(), entry.amounts(), entry.output(),
                        additionsCatalog.energy(entry.id(), entry.fee()), entry.interchangeableParents()));
            }
        }
        var entries = List.copyOf(result);
        CACHE.put(manager, new Snapshot(loaded, entries));
        return entries;
    }

    /**
     * A bee nest, a honey treat and a rose bush make a plain bee spawn egg; callers must first
     * check that the honey treat is registered.
     */
    static Entry vanillaBee() {
        return new Entry(ResourceLocation.parse("ae2mm:bee_nest/vanilla_bee"),
                List.of(Ingredient.of(Items.BEE_NEST), Ingredient.of(BuiltInRegistries.ITEM.get(HONEY_TREAT)),
                        Ingredient.of(Items.ROSE_BUSH)), List.of(1, 1, 1), new ItemStack(Items.BEE_SPAWN_EGG), FEE);
    }

    /**
     * Configurable species turn a plain bee egg, a bait item and the honey treat into their egg;
     * cuckoo species turn their host's egg, the treat and any flower into theirs.
     */
    private static List<Entry> eggConversions() {
        var entries = new ArrayList<Entry>();
        var egg = Ingredient.of(Items.BEE_SPAWN_EGG);
        var honey = Ingredient.of(BuiltInRegistries.ITEM.get(HONEY_TREAT));
        addConfigurableEgg(entries, "skeletal", egg, Ingredient.of(Items.BONE), honey);
        addConfigurableEgg(entries, "zombie", egg, Ingredient.of(Items.ROTTEN_FLESH), honey);
        addConfigurableEgg(entries, "sugarbag", egg, Ingredient.of(Items.SUGAR), honey);
        addConfigurableEgg(entries, "ribbeet", egg, Ingredient.of(Items.OCHRE_FROGLIGHT,
                Items.VERDANT_FROGLIGHT, Items.PEARLESCENT_FROGLIGHT), honey);
        addConfigurableEgg(entries, "amber", egg, Ingredient.of(Items.HONEY_BLOCK), honey);
        addCuckooEgg(entries, "blue_banded", "neon_cuckoo", honey);
        addCuckooEgg(entries, "ashy_mining", "nomad", honey);
        return entries;
    }

    /**
     * The species is skipped when it has no egg or when its egg is not the configurable egg item.
     */
    private static void addConfigurableEgg(List<Entry> entries, String species, Ingredient main,
            Ingredient bait, Ingredient treat) {
        var stack = BeeCreator.getSpawnEgg(ResourceLocation.fromNamespaceAndPath("productivebees", species));
        if (stack.isEmpty() || !BuiltInRegistries.ITEM.getKey(stack.getItem())
                .equals(ResourceLocation.parse("productivebees:spawn_egg_configurable_bee"))) {
            return;
        }
        addEggConversion(entries, species, List.of(main, bait, treat), stack);
    }

    private static void addCuckooEgg(List<Entry> entries, String host, String species,
            Ingredient treat) {
        var hostEgg = dedicatedEgg(host);
        var cuckooEgg = dedicatedEgg(species);
        if (!hostEgg.isEmpty() && !cuckooEgg.isEmpty()) {
            addEggConversion(entries, species, List.of(Ingredient.of(hostEgg), treat,
                    Ingredient.of(ItemTags.FLOWERS)), cuckooEgg);
        }
    }

    /**
     * The item registry returns air for an unknown id, giving an empty stack, so addCuckooEgg
     * skips that pair.
     */
    private static ItemStack dedicatedEgg(String species) {
        var item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                "productivebees", "spawn_egg_" + species + "_bee"));
        return new ItemStack(item);
    }

    private static void addEggConversion(List<Entry> entries, String species, List<Ingredient> inputs,
            ItemStack output) {
        // Ids are keyed by species alone, e.g. ae2mm:bee_nest/egg_conversion/zombie.
        entries.add(new Entry(ResourceLocation.fromNamespaceAndPath("ae2mm",
                "bee_nest/egg_conversion/" + species), inputs, List.of(1, 1, 1), output, FEE));
    }

    public static List<Entry> nativeEntries(List<RecipeHolder<BeeSpawningRecipe>> recipes) {
        return nativeEntries(recipes, BeeCreator::getSpawnEgg);
    }

    static List<Entry> nativeEntries(List<RecipeHolder<BeeSpawningRecipe>> recipes,
            Function<ResourceLocation, ItemStack> eggFor) {
        var sources = new ArrayList<Source>();
        var flowerSpecies = new HashMap<ResourceLocation, TreeSet<ResourceLocation>>();
        for (var recipeHolder : recipes) {
            var recipe = recipeHolder.value();
            var bait = recipe.spawnItem;
            // A recipe without a spawn item uses the honey treat as bait, or is skipped when that
            // item is not registered.
            if (bait.isEmpty()) {
                if (!BuiltInRegistries.ITEM.containsKey(HONEY_TREAT)) {
                    continue;
                }
                bait = Ingredient.of(BuiltInRegistries.ITEM.get(HONEY_TREAT));
            }
            if (bait.hasNoItems()) {
                continue;
            }
            for (var spawn : recipe.output) {
                var bee = spawn.get();
                if (bee == null || bee.getBeeType() == null) {
                    continue;
                }
                var species = bee.getBeeType();
                var eggStack = eggFor.apply(species);
                if (eggStack.isEmpty()) {
                    continue;
                }
                // Each listed nest item becomes its own source, and its species is added to that
                // nest's id-sorted species set.
                for (var source : recipe.ingredient.getItems()) {
                    if (source.isEmpty() || !recipe.ingredient.test(source)) {
                        continue;
                    }
                    var nest = BuiltInRegistries.ITEM.getKey(source.getItem());
                    sources.add(new Source(recipeHolder.id(), nest, bait, species, eggStack));
                    flowerSpecies.computeIfAbsent(nest, ignored -> new TreeSet<>(Comparator.comparing(ResourceLocation::toString))).add(species);
                }
            }
        }
        var result = new ArrayList<Entry>();
        var deduplicated = new HashSet<Combination>();
        var ids = new HashSet<ResourceLocation>();
        // Sorting by nest, species and recipe id makes the output order and the kept duplicate
        // independent of recipe load order.
        sources.sort(Comparator.comparing((Source source) -> source.nest().toString())
                .thenComparing(source -> source.species().toString())
                .thenComparing(source -> source.recipe().toString()));
        for (var source : sources) {
            // The flower is the species' rank among all species that any recipe spawns from this
            // nest. Example: a nest spawning a:x and b:y gives a:x the rose bush and b:y the
            // poppy, whatever the bait; ranks from eight up are dropped.
            int flowerIndex = flowerSpecies.get(source.nest()).headSet(source.species()).size();
            if (flowerIndex >= FLOWERS.size()) {
                continue;
            }
            var key = new Combination(source.nest(), source.species(), source.bait());
            // A later source with the same nest, species and bait, as compared by equals, is
            // skipped, keeping the one with the smallest recipe id.
            if (!deduplicated.add(key)) {
                continue;
            }
            var id = ResourceLocation.fromNamespaceAndPath("ae2mm",
                    "bee_nest/" + path(source.recipe()) + "/nest/" + path(source.nest())
                            + "/bee/" + path(source.species()));
            // Ids combine recipe, nest and species, so a repeated id is skipped to keep the
            // returned ids unique.
            if (!ids.add(id)) {
                continue;
            }
            result.add(new Entry(id, List.of(Ingredient.of(BuiltInRegistries.ITEM.get(source.nest())),
                    source.bait(), Ingredient.of(FLOWERS.get(flowerIndex))), List.of(1, 1, 1),
                    source.egg(), FEE));
        }
        return List.copyOf(result);
    }

    private static String path(ResourceLocation id) {
        return id.getNamespace() + "/" + id.getPath();
    }

    private BeeNestRecipes() { }
}
