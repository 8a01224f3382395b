/*
 * Builds a catalog of Occultism Spirit Fire and ritual recipes from a level's recipe manager,
 * matches Applied Energistics processing patterns against it, computes the exact stack a ritual
 * yields, and looks up pentacle multiblocks through Modonomicon. Both mods' classes are reached
 * only by reflection, resolved once in lazy holder classes; if resolution fails, ritual import or
 * pentacle lookup is switched off. Catalogs are cached per level and rebuilt when the recipe
 * manager or its recipe collection changes, or after invalidate. The cache and version counter are
 * guarded by the class lock, while match works on the immutable catalog it is handed, narrowing
 * candidates by output item and then assigning pattern items to ingredient slots.
 */
package com.zendetor.occultism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.crafting.pattern.AEProcessingPattern;

import com.zendetor.ZendeTor;
import com.zendetor.factory.FactoryAmounts;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/** Facade over Occultism's ritual recipes and Modonomicon's multiblock queries. */
public final class OccultismRecipes {
    /**
     * Ritual type paths in the occultism namespace that import as crafting entries, whose output
     * is the recipe's result item; two of them mark the entry as named and upgrade marks it as an
     * upgrade.
     */
    private static final Set<String> CRAFT = Set.of(
            "craft", "craft_with_spirit_name", "craft_miner_spirit", "upgrade");
    /**
     * Ritual type paths that import as summons; each summon yields one entry per entity type that
     * resolves to a spawn egg.
     */
    private static final Set<String> SUMMON = Set.of(
            "summon", "summon_tamed", "summon_wild",
            "summon_spirit_with_job", "summon_with_chance_of_chicken_tamed");
    /**
     * Weak keys let an unloaded level be collected without explicit removal; read and written only
     * inside the synchronized catalog and invalidate.
     */
    private static final Map<Level, Cache> CACHES = new WeakHashMap<>();
    /**
     * Stamps each built catalog's version; EMPTY carries 0 and the first build gets 1, and
     * invalidate also bumps it so versions never repeat across an invalidation.
     */
    private static long generation;

    private OccultismRecipes() {
    }

    /**
     * A null ModList, as before mod loading finishes, counts as not loaded, so catalog returns
     * EMPTY and shape returns null.
     */
    public static boolean loaded() {
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded("occultism") && mods.isLoaded("modonomicon");
    }

    /**
     * Clearing every level's cache forces the next catalog call for any level to rebuild.
     */
    public static synchronized void invalidate() {
        generation++;
        CACHES.clear();
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("occultism", path);
    }

    /** One supported ritual. Fire recipes have no pentacle; their center is both activation and sole input. */
    public record Entry(
            ResourceLocation id, ResourceLocation pentacle, Ingredient center,
            List<Ingredient> materials, Ingredient tool, ItemStack output,
            boolean named, boolean upgrade, long energy, int ticks) {
        /**
         * Only the spirit_fire branch builds entries with a null pentacle, because the ritual
         * importer returns early when the pentacle id is null.
         */
        public boolean fire() {
            return pentacle == null;
        }

        /**
         * Index 0 is always the center and the tool, when present, is last; match relies on both
         * positions. Example: a center, three materials and a tool give five ingredients with the
         * tool at index 4.
         */
        public List<Ingredient> inputs() {
            ArrayList<Ingredient> inputs = new ArrayList<>();
            inputs.add(center);
            inputs.addAll(materials);
            if (!tool.isEmpty()) {
                inputs.add(tool);
            }
            return inputs;
        }
    }

    /**
     * returns counts the pattern items that were assigned to the recipe's tool ingredient, one per
     * assigned item.
     */
    public record Match(Entry recipe, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs,
                        Map<AEKey, Long> returns) {
    }

    /**
     * byOutput groups entries by output Item so matching tests only recipes that can produce the
     * pattern's single output; byId scans linearly and returns null when nothing matches.
     */
    public record Catalog(long version, List<Entry> entries, Map<Item, List<Entry>> byOutput) {
        public Entry byId(String id) {
            return entries.stream()
                    .filter(e -> e.id().toString().equals(id))
                    .findFirst().orElse(null);
        }
    }

    /**
     * manager and recipes are compared by reference, so a reload that swaps either object
     * invalidates the entry.
     */
    private record Cache(RecipeManager manager, Object recipes, Catalog catalog) {
    }

    private static final Catalog EMPTY = new Catalog(0L, List.of(), Map.of());

    /** Builds the catalog of supported Spirit Fire and ritual recipes, cached per level and recipe set. */
    public static synchronized Catalog catalog(Level level) {
        if (level == null || !loaded()) {
            return EMPTY;
        }
        RecipeManager manager = level.getRecipeManager();
        var recipes = manager.getRecipes();
        Cache cache = CACHES.get(level);
        // A hit needs the very same manager and recipe collection objects; a reload that creates a
        // new collection forces a rebuild even without invalidate.
        if (cache != null && cache.manager == manager && cache.recipes == recipes) {
            return cache.catalog;
        }

        ArrayList<Entry> entries = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes) {
            Recipe<?> recipe = holder.value();
            ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
            if (id("spirit_fire").equals(type)) {
                NonNullList<Ingredient> ingredients = recipe.getIngredients();
                ItemStack result = recipe.getResultItem(level.registryAccess());
                // Spirit Fire recipes are kept only with exactly one usable ingredient and a
                // non-empty result, and get a fixed 1000 energy and 1 tick.
                if (ingredients.size() == 1 && usable(ingredients.getFirst())
                        && result != null && !result.isEmpty()) {
                    entries.add(new Entry(holder.id(), null, ingredients.getFirst(), List.of(),
                            Ingredient.EMPTY, result.copy(), false, false, 1000, 1));
                }
            } else if (id("ritual").equals(type) && Native.RITUAL != null) {
                // A failure while importing one ritual is logged and that recipe skipped, so the
                // rest of the catalog still builds.
                try {
                    Native.RITUAL.add(level, holder, entries);
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    ZendeTor.LOGGER.warn(
                            "Could not import Occultism recipe {}", holder.id(), ex);
                }
            }
        }
        // Sorting by id makes entry order and each byOutput list deterministic, so when several
        // recipes fit a pattern the same one wins on every rebuild.
        entries.sort(Comparator.comparing(Entry::id));
        HashMap<Item, List<Entry>> byOutput = new HashMap<>();
        entries.forEach(entry -> byOutput.computeIfAbsent(
                entry.output().getItem(), ignored -> new ArrayList<>()).add(entry));
        // ++generation gives each rebuilt catalog a version above any earlier one.
        Catalog result = new Catalog(++generation, List.copyOf(entries), Map.copyOf(byOutput));
        CACHES.put(level, new Cache(manager, recipes, result));
        return result;
    }

    private static boolean usable(Ingredient ingredient) {
        // Rejects null, empty ingredients and ingredients that resolve to no items.
        return ingredient != null && !ingredient.isEmpty() && !ingredient.hasNoItems();
    }

    /**
     * Returns null unless details is a processing pattern with exactly one output that is an item;
     * candidates producing that item are tried in catalog order and the first match wins.
     */
    public static Match match(Catalog catalog, IPatternDetails details) {
        if (!(details instanceof AEProcessingPattern pattern)) {
            return null;
        }
        Map<AEKey, Long> inputs = FactoryAmounts.of(pattern.getSparseInputs());
        Map<AEKey, Long> outputs = FactoryAmounts.of(pattern.getOutputs());
        if (outputs.size() != 1 || !(outputs.keySet().iterator().next() instanceof AEItemKey key)) {
            return null;
        }
        for (Entry recipe : catalog.byOutput().getOrDefault(key.getItem(), List.of())) {
            Match match = match(recipe, inputs, outputs);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    public static Match match(
            Entry recipe, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {
        List<Ingredient> needed = recipe.inputs();
        // Every ingredient slot consumes exactly one item, so the pattern's total input amount
        // must equal the slot count. Example: center, two materials and a tool need 4; inputs A:2,
        // B:1, C:1 pass, A:5 fails.
        if (inputs.values().stream().mapToLong(Long::longValue).sum() != needed.size()) {
            return null;
        }
        ArrayList<ItemStack> stacks = new ArrayList<>();
        // Each input must be an item with an amount from 1 up to the slot count; it is expanded
        // into single-item stacks, so A:2 becomes two stacks.
        for (var entry : inputs.entrySet()) {
            if (!(entry.getKey() instanceof AEItemKey key) || entry.getValue() < 1
                    || entry.getValue() > needed.size()) {
                return null;
            }
            for (int i = 0; i < entry.getValue(); i++) {
                stacks.add(key.toStack(1));
            }
        }
        // Each stack is tried as the center, because upgrade and named recipes derive their output
        // from the activation item, so the output check depends on which stack is the center.
        for (int center = 0; center < stacks.size(); center++) {
            ItemStack centerStack = stacks.get(center);
            if (!recipe.center().test(centerStack)) {
                continue;
            }
            ItemStack result = output(recipe, centerStack);
            if (!matchesOutput(recipe, result, outputs)) {
                continue;
            }
            // After the center is removed, the remaining stacks equal the remaining slots in
            // number, which allocate requires.
            ArrayList<ItemStack> other = new ArrayList<>(stacks);
            other.remove(center);
            int[] allocation = allocate(other, needed.subList(1, needed.size()));
            if (allocation == null) {
                continue;
            }
            // allocation[i] is the slot index for other stack i; the last index is the tool only
            // when the tool is non-empty, since inputs appends it last and the sublist drops the
            // center.
            LinkedHashMap<AEKey, Long> returns = new LinkedHashMap<>();
            for (int i = 0; i < allocation.length; i++) {
                if (!recipe.tool().isEmpty() && allocation[i] == allocation.length - 1) {
                    returns.merge(AEItemKey.of(other.get(i)), 1L, Long::sum);
                }
            }
            return new Match(recipe, Map.copyOf(inputs), Map.copyOf(outputs), Map.copyOf(returns));
        }
        return null;
    }

    private static boolean matchesOutput(
            Entry recipe, ItemStack result, Map<AEKey, Long> outputs) {
        // An empty result, such as a named ritual without a name, never matches.
        if (result.isEmpty()) {
            return false;
        }
        // Exact case: the pattern's outputs must equal the result's key with the result's count.
        if (Map.of(AEItemKey.of(result), (long) result.getCount()).equals(outputs)) {
            return true;
        }
        // Miner spirit results get a second comparison as stacks of the same item and count
        // through ItemStack.matches.
        if (!isMiner(result) || outputs.size() != 1) {
            return false;
        }
        var output = outputs.entrySet().iterator().next();
        if (!(output.getKey() instanceof AEItemKey key) || key.getItem() != result.getItem()
                || output.getValue() != result.getCount()) {
            return false;
        }
        ItemStack offered = key.toStack(result.getCount());
        offered.getMaxStackSize();
        return ItemStack.matches(result, offered);
    }

    /**
     * Walks the class hierarchy by name so no compile-time dependency on Occultism is needed;
     * subclasses of the miner spirit item also count.
     */
    private static boolean isMiner(ItemStack stack) {
        for (Class<?> type = stack.getItem().getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals(
                    "com.klikli_dev.occultism.common.item.spirit.MinerSpiritItem")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bipartite matching by augmenting paths: every stack must get a distinct ingredient,
     * otherwise null. Callers must pass lists of equal size, or unassigned ingredients would keep
     * index -1 in the inversion below.
     */
    private static int[] allocate(List<ItemStack> stacks, List<Ingredient> needed) {
        int[] byIngredient = new int[needed.size()];
        Arrays.fill(byIngredient, -1);
        for (int i = 0; i < stacks.size(); i++) {
            if (!assign(i, stacks, needed, byIngredient, new boolean[needed.size()])) {
                return null;
            }
        }
        // Inverts ingredient-to-stack into stack-to-ingredient; with equal sizes and every stack
        // assigned, every ingredient slot is filled.
        int[] byStack = new int[stacks.size()];
        for (int i = 0; i < byIngredient.length; i++) {
            byStack[byIngredient[i]] = i;
        }
        return byStack;
    }

    /**
     * Gives the stack a fitting ingredient, evicting its current holder if that holder can move
     * elsewhere; seen stops one search revisiting a slot. Example: X fits 0 and 1, Y fits 0; X
     * takes 0, then Y evicts X to 1 and takes 0.
     */
    private static boolean assign(int stack, List<ItemStack> stacks,
                                  List<Ingredient> needed, int[] found, boolean[] seen) {
        for (int i = 0; i < needed.size(); i++) {
            if (seen[i] || !needed.get(i).test(stacks.get(stack))) {
                continue;
            }
            seen[i] = true;
            if (found[i] < 0 || assign(found[i], stacks, needed, found, seen)) {
                found[i] = stack;
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the entry's output; upgrades adopt the activation item's components and named recipes
     * copy the spirit name from it. Returns EMPTY when the name component is not registered or the
     * activation carries no name, except for the ancient eldritch miner.
     */
    public static ItemStack output(Entry recipe, ItemStack activation) {
        ItemStack result = recipe.output().copy();
        if (recipe.upgrade()) {
            // Upgrades take the activation item's components but keep the output's rarity and durability.
            Rarity rarity = result.get(DataComponents.RARITY);
            // Read before applyComponents, because the activation item's components can replace
            // MAX_DAMAGE; only a positive original durability is restored.
            int durability = result.getMaxDamage();
            result.applyComponents(activation.getComponents());
            if (durability > 0) {
                result.set(DataComponents.MAX_DAMAGE, durability);
            }
            if (rarity != null) {
                result.set(DataComponents.RARITY, rarity);
            }
        }
        if (isMiner(result)) {
            result.getMaxStackSize();
        }
        if (!recipe.named()) {
            return result;
        }
        DataComponentType<String> component =
                (DataComponentType<String>) BuiltInRegistries.DATA_COMPONENT_TYPE
                        .get(id("spirit_name"));
        if (component == null) {
            return ItemStack.EMPTY;
        }
        String value = activation.get(component);
        if (value == null || value.isBlank()) {
            if (!id("ritual/misc_miner_ancient_eldritch").equals(recipe.id())) {
                return ItemStack.EMPTY;
            }
            // The ancient eldritch miner ritual falls back to a fixed name.
            value = "Ancient Eldritch";
        }
        result.set(component, value);
        return result;
    }

    /**
     * Holder class, so Ritual.create runs on the first access to RITUAL rather than when
     * OccultismRecipes loads.
     */
    private static final class Native {
        static final Ritual RITUAL = Ritual.create();
    }

    /**
     * Method handles on Occultism's ritual recipe class, looked up once by name; create logs and
     * returns null if the class or any method is missing.
     */
    private record Ritual(
            Method kind, Method pentacle, Method activation, Method sacrifice, Method tool,
            Method entity, Method entityTag, Method nbt, Method copies, Method command,
            Method job) {
        static Ritual create() {
            try {
                Class<?> type = Class.forName("com.klikli_dev.occultism.crafting.recipe.RitualRecipe");
                return new Ritual(
                        type.getMethod("getRitualType"), type.getMethod("getPentacleId"),
                        type.getMethod("getActivationItem"), type.getMethod("requiresSacrifice"),
                        type.getMethod("getItemToUse"), type.getMethod("getEntityToSummon"),
                        type.getMethod("getEntityTagToSummon"), type.getMethod("getEntityNbt"),
                        type.getMethod("getSummonNumber"), type.getMethod("getCommand"),
                        type.getMethod("getSpiritJobType"));
            } catch (ReflectiveOperationException | LinkageError ex) {
                ZendeTor.LOGGER.warn("Occultism ritual API unavailable", ex);
                return null;
            }
        }

        void add(Level level, RecipeHolder<?> holder, List<Entry> entries)
                throws ReflectiveOperationException {
            Recipe<?> source = holder.value();
            ResourceLocation ritualKind = (ResourceLocation) kind.invoke(source);
            // Only occultism-namespace ritual types listed in CRAFT or SUMMON are imported, and
            // rituals carrying a non-blank command are skipped.
            if (!ritualKind.getNamespace().equals("occultism")) {
                return;
            }
            String path = ritualKind.getPath();
            if (!CRAFT.contains(path) && !SUMMON.contains(path)) {
                return;
            }
            if (command.invoke(source) instanceof String text && !text.isBlank()) {
                return;
            }
            List<Ingredient> ingredients = List.copyOf(source.getIngredients());
            Ingredient center = (Ingredient) activation.invoke(source);
            Ingredient held = (Ingredient) tool.invoke(source);
            // The center and every material must be usable; the tool is optional, since null or
            // empty is allowed, but a present tool must be usable.
            if (!usable(center) || ingredients.stream().anyMatch(i -> !usable(i))
                    || (held != null && !held.isEmpty() && !usable(held))) {
                return;
            }
            // Normalising null to EMPTY keeps Entry.tool non-null, which inputs and match depend
            // on.
            if (held == null) {
                held = Ingredient.EMPTY;
            }
            ResourceLocation altar = (ResourceLocation) pentacle.invoke(source);
            // Rituals without a pentacle are dropped, which keeps fire() true only for Spirit Fire
            // entries.
            if (altar == null) {
                return;
            }
            // Energy depends only on whether a sacrifice is required; every ritual entry takes 160
            // ticks.
            long energy = (Boolean) sacrifice.invoke(source) ? 72_000_000L : 8_000_000L;
            ItemStack preview = source.getResultItem(level.registryAccess());
            if (CRAFT.contains(path)) {
                if (preview != null && !preview.isEmpty()) {
                    entries.add(new Entry(holder.id(), altar, center, ingredients, held,
                            preview.copy(), path.equals("craft_with_spirit_name")
                                    || path.equals("craft_miner_spirit"),
                            path.equals("upgrade"), energy, 160));
                }
                return;
            }
            // Candidates are the fixed entity, the tag's members and, for the chicken variant, the
            // chicken; the linked set drops duplicates and keeps insertion order.
            EntityType<?> fixed = (EntityType<?>) entity.invoke(source);
            TagKey<EntityType<?>> tag = (TagKey<EntityType<?>>) entityTag.invoke(source);
            LinkedHashSet<EntityType<?>> entities = new LinkedHashSet<>();
            if (fixed != null) {
                entities.add(fixed);
            }
            if (tag != null) {
                BuiltInRegistries.ENTITY_TYPE.getTagOrEmpty(tag)
                        .forEach(value -> entities.add(value.value()));
            }
            if (path.equals("summon_with_chance_of_chicken_tamed")) {
                entities.add(EntityType.CHICKEN);
            }
            // The summon count, raised to at least 1, becomes the egg stack's count.
            int count = Math.max(1, (Integer) copies.invoke(source));
            for (EntityType<?> target : entities) {
                // A vanilla-registered egg is preferred; otherwise occultism:spawn_egg/ plus the
                // entity path is used, but only for occultism entities.
                SpawnEggItem egg = SpawnEggItem.byId(target);
                ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(target);
                if (egg == null) {
                    Item registered = BuiltInRegistries.ITEM.getOptional(
                            id("spawn_egg/" + entityId.getPath())).orElse(null);
                    if (entityId.getNamespace().equals("occultism")
                            && registered instanceof SpawnEggItem spawn) {
                        egg = spawn;
                    }
                }
                if (egg == null) {
                    continue;
                }
                ItemStack output = new ItemStack(egg, count);
                // The recipe's entity tag is copied so adding job data or id never changes the
                // recipe's own tag.
                CompoundTag entityData = nbt.invoke(source) instanceof CompoundTag data
                        ? data.copy() : new CompoundTag();
                if (path.equals("summon_spirit_with_job")
                        && job.invoke(source) instanceof ResourceLocation jobId) {
                    CompoundTag jobData = entityData.getCompound("spiritJob");
                    jobData.putString("factoryId", jobId.toString());
                    entityData.put("spiritJob", jobData);
                }
                // Entity data is attached only when non-empty, tagged with the entity id.
                if (!entityData.isEmpty()) {
                    entityData.putString("id", entityId.toString());
                    output.set(DataComponents.ENTITY_DATA, CustomData.of(entityData));
                }
                // Several entities would share the recipe id, so each gets a suffix. Example:
                // ritual/x summoning minecraft:chicken becomes ritual/x/minecraft/chicken.
                ResourceLocation recipeId = entities.size() == 1
                        ? holder.id()
                        : holder.id().withSuffix("/" + entityId.getNamespace()
                                + "/" + entityId.getPath());
                entries.add(new Entry(recipeId, altar, center, ingredients, held, output,
                        false, false, energy, 160));
            }
        }
    }

    /** A pentacle's Modonomicon multiblock view, its size and the multiblock object itself. */
    public record Shape(BlockAndTintGetter view, Vec3i size, Object identity) {
    }

    /**
     * Returns null when either mod is missing, the id is null, the API failed to resolve, the
     * lookup result is not a block view, or any reflective call throws; get is invoked statically
     * with a null receiver.
     */
    public static Shape shape(ResourceLocation id) {
        if (!loaded() || id == null || PentacleApi.API == null) {
            return null;
        }
        try {
            PentacleApi api = PentacleApi.API;
            Object shape = api.lookup.invoke(api.get.invoke(null), id);
            return shape instanceof BlockAndTintGetter view
                    ? new Shape(view, (Vec3i) api.size.invoke(shape), shape) : null;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }

    /**
     * Resolved once on first use; API is null if any class, method or field is missing, and the
     * failure is logged.
     */
    static final class PentacleApi {
        static final PentacleApi API = create();
        final Method get;
        final Method lookup;
        final Method size;
        final Method predicate;
        final Method test;
        final Method required;
        final Field matchers;

        private PentacleApi(Class<?> api, Class<?> shape, Class<?> dense,
                            Class<?> matcher, Class<?> tri) throws ReflectiveOperationException {
            get = api.getMethod("get");
            lookup = api.getMethod("getMultiblock", ResourceLocation.class);
            size = shape.getMethod("getSize");
            predicate = matcher.getMethod("getStatePredicate");
            required = matcher.getMethod("countsTowardsTotalBlocks");
            test = tri.getMethod("test", Object.class, Object.class, Object.class);
            // The field is private on the dense multiblock class, so access is forced; a refusal
            // throws a RuntimeException that create catches.
            matchers = dense.getDeclaredField("stateMatchers");
            matchers.setAccessible(true);
        }

        private static PentacleApi create() {
            try {
                String p = "com.klikli_dev.modonomicon.";
                return new PentacleApi(
                        Class.forName(p + "api.ModonomiconAPI"), Class.forName(p + "api.multiblock.Multiblock"),
                        Class.forName(p + "multiblock.DenseMultiblock"),
                        Class.forName(p + "api.multiblock.StateMatcher"), Class.forName(p + "api.multiblock.TriPredicate"));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                ZendeTor.LOGGER.warn("Modonomicon pentacle API unavailable", ex);
                return null;
            }
        }
    }

}
