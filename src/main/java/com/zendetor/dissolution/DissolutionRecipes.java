/*
 * Builds the list of dissolution recipes for a level from two sources: additions supplied by
 * MachineProcessingRecipes rules for the "dissolution" machine, and recipes already loaded in the
 * level's RecipeManager. The loaded recipes are read through reflection from a fixed set of recipe
 * classes, named by their full class names. Each list is cached per level and reused while the
 * level's recipe manager and its recipe collection are the same instances as at build time;
 * invalidate drops every cached list. Entry holds one recipe in a common shape, and can group its
 * inputs for display or write itself to NBT.
 */
package com.zendetor.dissolution;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.crafting.DataComponentFluidIngredient;
import net.neoforged.neoforge.fluids.crafting.SizedFluidIngredient;

public final class DissolutionRecipes {
    /**
     * An ingredient paired with how many times it is needed, as grouped by Entry.displayInputs.
     */
    public record Input(Ingredient ingredient, int count) {
    }

    /**
     * A null fluid means the recipe has no fluid input, while an empty output or outputFluid means
     * no item or no fluid result.
     */
    public record Entry(ResourceLocation id, List<Ingredient> inputs, SizedFluidIngredient fluid, ItemStack output,
            FluidStack outputFluid, double energy) {
        /**
         * Uses DissolutionProcessor.COST as the energy.
         */
        public Entry(ResourceLocation id, List<Ingredient> inputs, SizedFluidIngredient fluid, ItemStack output,
                FluidStack outputFluid) {
            this(id, inputs, fluid, output, outputFluid, DissolutionProcessor.COST);
        }

        /**
         * Copies the list and both stacks so that later changes to the caller's objects cannot
         * reach the entry; all three must be non-null, or the copy calls throw.
         */
        public Entry {
            inputs = List.copyOf(inputs);
            output = output.copy();
            outputFluid = outputFluid.copy();
        }

        /**
         * Groups equal ingredients by first appearance and caps each group at the smallest stack
         * limit among the ingredient's accepted items, counting at most 64. For example, 20 equal
         * ingredients whose items stack to 16 give groups of 16 and 4: the 17th finds the first
         * group already at the limit and starts a new one.
         */
        public List<Input> displayInputs() {
            List<Input> result = new ArrayList<>();
            for (var ingredient : inputs) {
                // When no listed item passes the ingredient's own test, the limit falls back to 1,
                // so every copy becomes its own group.
                var limit = Arrays.stream(ingredient.getItems())
                        .filter(ingredient::test)
                        .mapToInt(stack -> Math.min(64, stack.getMaxStackSize()))
                        .min()
                        .orElse(1);

                boolean merged = false;
                for (int i = 0; i < result.size(); i++) {
                    var existing = result.get(i);
                    if (existing.count < limit && existing.ingredient.equals(ingredient)) {
                        result.set(i, new Input(existing.ingredient, existing.count + 1));
                        merged = true;
                        break;
                    }
                }

                if (!merged) {
                    result.add(new Input(ingredient, 1));
                }
            }

            return List.copyOf(result);
        }

        /**
         * Writes the ingredients twice: "Inputs" holds each ingredient's saved item variants, and
         * "Predicates" holds the codec form of the ingredients. The fluid appears the same way as
         * "FluidPredicate" and "Fluids". Keys for an absent fluid, an empty output or an empty
         * output fluid are left out, so a reader must treat a missing key as none. getOrThrow
         * throws if encoding fails.
         */
        public CompoundTag definition(HolderLookup.Provider lookup) {
            var tag = new CompoundTag();
            tag.putString("Id", this.id.toString());
            // Energy is stored only when it differs from the default cost, so a reader must treat
            // a missing key as COST.
            if (energy != DissolutionProcessor.COST) {
                tag.putDouble("Energy", energy);
            }

            var itemInputs = new ListTag();
            for (var ingredient : this.inputs) {
                var variants = new ListTag();
                for (var stack : ingredient.getItems()) {
                    variants.add(stack.save(lookup));
                }
                itemInputs.add(variants);
            }
            tag.put("Inputs", itemInputs);
            tag.put("Predicates", Ingredient.CODEC.listOf()
                    .encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), this.inputs)
                    .getOrThrow());

            if (this.fluid != null) {
                tag.put("FluidPredicate", SizedFluidIngredient.FLAT_CODEC
                        .encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), this.fluid)
                        .getOrThrow());

                var variants = new ListTag();
                for (var stack : this.fluid.getFluids()) {
                    variants.add(stack.save(lookup));
                }
                tag.put("Fluids", variants);
            }

            if (!this.output.isEmpty()) tag.put("Output", this.output.save(lookup));
            if (!this.outputFluid.isEmpty()) tag.put("OutputFluid", this.outputFluid.save(lookup));
            return tag;
        }
    }

    /**
     * The manager and its recipe collection are kept only for the identity test in all.
     */
    private record Cache(RecipeManager manager,
            Object loaded,
            List<Entry> entries) {
    }

    /**
     * Weak keys let a level's entry go when nothing else refers to the level; the synchronized
     * wrapper guards each single map call.
     */
    private static final Map<Level, Cache> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    private static final String IFEU = "net.yxiao233.ifeu.common.recipe.";
    private static final String EXTRA = "net.yxiao233.industrialforegoingextra.common.recipes.";

    /**
     * Items with these ids act as empty slots in crafting-grid inputs; see placeholder.
     */
    private static final Set<ResourceLocation> AIR = Set.of(
            ResourceLocation.parse("ifeu:air"),
            ResourceLocation.parse("industrialforegoingextra:air"));

    public static void invalidate() {
        CACHE.clear();
    }

    /**
     * Returns an empty list for a null level. Otherwise the result lists additions first, then
     * allowed loaded recipes in id order.
     */
    public static List<Entry> all(Level level) {
        if (level == null) return List.of();

        var cache = CACHE.get(level);
        var manager = level.getRecipeManager();
        var loaded = manager.getRecipes();

        // Reference equality: a new manager or a new recipe collection forces a rebuild, even if
        // its contents are equal.
        if (cache != null && cache.manager == manager && cache.loaded == loaded) {
            return cache.entries;
        }

        var rules = MachineProcessingRecipes.forMachine(level, "dissolution");
        var entries = new ArrayList<Entry>();

        // For each addition, the item output is its first AE item output, the fluid input is its
        // first fluid input, and the output fluid is its first fluid output. A negative energy
        // selects the default cost.
        for (var holder : rules.additions()) {
            var recipe = holder.value();
            var input = fluid(recipe.inputs());
            var output = recipe.outputs().stream()
                    .filter(stack -> stack.what() instanceof AEItemKey)
                    .findFirst()
                    .map(MachineProcessingRecipe::item)
                    .orElse(ItemStack.EMPTY);

            entries.add(new Entry(holder.id(), recipe.itemInputs(), input.isEmpty() ? null : fluid(input), output, fluid(recipe.outputs()),
                    recipe.energy() < 0 ? DissolutionProcessor.COST : recipe.energy()));
        }

        // A loaded recipe is kept only if the rules allow its id, and its energy goes through
        // rules.energy together with the recipe's own value.
        for (var entry : decode(loaded)) {
            if (rules.allows(entry.id())) {
                entries.add(new Entry(entry.id(), entry.inputs(), entry.fluid(), entry.output(), entry.outputFluid(), rules.energy(
                        entry.id(), entry.energy())));
            }
        }

        var result = List.copyOf(entries);
        CACHE.put(level, new Cache(manager, loaded, result));
        return result;
    }

    /**
     * Takes the first fluid stack in the list and narrows its amount to int; with no fluid it
     * gives an empty stack.
     */
    private static FluidStack fluid(List<GenericStack> stacks) {
        return stacks.stream()
                .filter(stack -> stack.what() instanceof AEFluidKey)
                .findFirst()
                .map(stack -> ((AEFluidKey) stack.what()).toStack((int) stack.amount()))
                .orElse(FluidStack.EMPTY);
    }

    /**
     * Any recipe whose reflective read fails on a reflection or linkage error is skipped silently,
     * like a recipe of an unsupported class.
     */
    public static List<Entry> decode(Collection<? extends RecipeHolder<?>> recipes) {
        var entries = new ArrayList<Entry>();

        for (var holder : recipes) {
            try {
                var entry = read(holder);
                // Rejects entries with more than 512 item inputs, no item and no fluid input, an
                // empty or itemless ingredient, a fluid amount outside 1 to CAPACITY or with no
                // fluid variants, no output at all, an output fluid above CAPACITY, or an item
                // output above three stacks. For example, an item that stacks to 16 allows at most
                // 48.
                if (entry == null
                        || entry.inputs.size() > 512
                        || (entry.inputs.isEmpty() && entry.fluid == null)
                        || entry.inputs.stream().anyMatch(input -> input.isEmpty() || input.hasNoItems())
                        || entry.fluid != null && (
                                entry.fluid.amount() <= 0
                                        || entry.fluid.amount() > DissolutionProcessor.CAPACITY
                                        || entry.fluid.getFluids().length == 0)
                        || entry.output.isEmpty() && entry.outputFluid.isEmpty()
                        || entry.outputFluid.getAmount() > DissolutionProcessor.CAPACITY
                        || !entry.output.isEmpty() && entry.output.getCount() > 3 * Math.min(64, entry.output.getMaxStackSize())) {
                    continue;
                }

                entries.add(entry);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }

        // Sorting by id string makes the order independent of the order of the recipe collection.
        entries.sort(Comparator.comparing(entry -> entry.id.toString()));
        return List.copyOf(entries);
    }

    // Reads the supported recipe classes through reflection; any other recipe yields null.
    private static Entry read(RecipeHolder<?> holder) throws ReflectiveOperationException {
        var recipe = holder.value();
        var type = recipe.getClass().getName();

        // Both outputs are Optionals; an absent value or one of another type becomes an empty
        // stack.
        if (type.equals("com.buuz135.industrial.recipe.DissolutionChamberRecipe")) {
            var output = (Optional<?>) field(recipe, "output");
            var fluidOutput = (Optional<?>) field(recipe, "outputFluid");

            return new Entry(holder.id(),
                    ingredients(recipe, "input"),
                    (SizedFluidIngredient) field(recipe, "inputFluid"),
                    output.orElse(null) instanceof ItemStack stack ? stack : ItemStack.EMPTY,
                    fluidOutput.orElse(null) instanceof FluidStack stack ? stack : FluidStack.EMPTY);
        }

        // The single input stack is spread into one count-1 ingredient per item. For example, an
        // input of 3 items becomes three equal ingredients that displayInputs later merges into
        // one group of 3.
        if (type.equals(IFEU + "InfuserRecipe") || type.equals(EXTRA + "InfuserRecipe")) {
            var input = (ItemStack) field(recipe, "input");
            if (input.isEmpty() || input.getCount() > 512) return null;

            return new Entry(holder.id(),
                    Collections.nCopies(input.getCount(), Ingredient.of(input.copyWithCount(1))),
                    fluid((FluidStack) field(recipe, "inputFluid")),
                    (ItemStack) field(recipe, "output"),
                    FluidStack.EMPTY);
        }

        // Precision recipes never read a fluid, so their entries have a null fluid input.
        var precision = type.equals(IFEU + "PrecisionShapedRecipe")
                || type.equals(IFEU + "PrecisionShapelessRecipe");
        var fluidCrafting = type.equals(IFEU + "ShapedRecipe")
                || type.equals(IFEU + "ShapelessRecipe")
                || type.equals(EXTRA + "ShapedRecipe")
                || type.equals(EXTRA + "ShapelessRecipe");

        if (precision || fluidCrafting) {
            // Empty and air-only grid slots are dropped, so only real items become inputs.
            var inputs = ingredients(recipe, "inputs").stream()
                    .filter(ingredient -> !placeholder(ingredient))
                    .toList();

            return new Entry(holder.id(),
                    inputs,
                    precision ? null : fluid((FluidStack) field(recipe, "inputFluid")),
                    (ItemStack) field(recipe, "output"),
                    FluidStack.EMPTY);
        }

        return null;
    }

    /**
     * getField finds public fields only, including inherited ones; any other field throws
     * NoSuchFieldException, which decode skips.
     */
    private static Object field(Object recipe, String name) throws ReflectiveOperationException {
        return recipe.getClass().getField(name).get(recipe);
    }

    /**
     * The cast is unchecked, so the list's elements are not checked here.
     */
    @SuppressWarnings("unchecked")
    private static List<Ingredient> ingredients(Object recipe, String field) throws ReflectiveOperationException {
        return (List<Ingredient>) field(recipe, field);
    }

    private static SizedFluidIngredient fluid(FluidStack stack) {
        // Strict matching, so the fluid's data components must match as well. The required amount
        // is the stack's amount. An empty stack gives null, meaning no fluid input.
        if (stack.isEmpty()) return null;
        return new SizedFluidIngredient(DataComponentFluidIngredient.of(true, stack), stack.getAmount());
    }

    /**
     * An ingredient with no listed items is not a placeholder and stays as an input for decode's
     * own checks.
     */
    private static boolean placeholder(Ingredient ingredient) {
        if (ingredient.isEmpty()) return true;

        var items = ingredient.getItems();
        return items.length > 0 && Arrays.stream(items).allMatch(stack -> stack.isEmpty()
                || AIR.contains(BuiltInRegistries.ITEM.getKey(stack.getItem())));
    }

    private DissolutionRecipes() {
    }
}
