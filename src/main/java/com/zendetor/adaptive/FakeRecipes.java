/*
 * Defines a fixed catalogue of machine recipes and serves it filtered by tier, merged with
 * level-specific added and disabled recipes, and turned into NativeRecipes.Entry matchers.
 * create() builds the built-in list once, through the nested Catalog holder, on the first call to
 * all(). It reads the item and fluid registries, so it throws if required AE2 items are absent and
 * adds the entries that need optional items only when those items are registered. Entry copies its
 * stacks on the way in and on every accessor, so the shared catalogue cannot be changed through a
 * returned stack. available(level, tier) puts datapack additions first and then the allowed
 * built-ins; nativeEntries sorts that list before converting it, and select narrows the converted
 * list by the chosen output.
 */
package com.zendetor.adaptive;

import appeng.api.config.PowerUnit;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.integration.FakeDataFlow;
import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.item.Instruments;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Stateless holder of static helpers; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class FakeRecipes {
    /**
     * Default energy for every built-in entry made through the shorter Entry constructors, and for
     * datapack recipes whose energy is negative.
     */
    public static final int ENERGY = 4000;
    private static final String PATH_PREFIX = "fake/";
    private static final String FLOATING_MATTER = "floating_matter";
    private static final String FIRMAMENT_DUST = "firmament_dust";

    /**
     * One recipe. The custom flag marks entries built from datapack additions: they match inputs
     * by exact item and components, never report data flow or direct network power, and are
     * displayed with their inputs as given.
     */
    public record Entry(ResourceLocation id, FakeTier tier, List<ItemStack> inputs, ItemStack output,
                        FluidStack fluidInput, FluidStack fluidOutput, double energy, boolean custom) {
        /**
         * Copies every stack so that later changes to the caller's stacks cannot reach the record;
         * a null list or stack fails here.
         */
        public Entry {
            inputs = inputs.stream().map(ItemStack::copy).toList();
            output = output.copy();
            fluidInput = fluidInput.copy();
            fluidOutput = fluidOutput.copy();
        }

        public Entry(ResourceLocation id, FakeTier tier, List<ItemStack> inputs, ItemStack output) {
            this(id, tier, inputs, output, FluidStack.EMPTY, FluidStack.EMPTY);
        }

        /**
         * Fills in the default ENERGY and marks the entry as built-in rather than custom.
         */
        public Entry(ResourceLocation id, FakeTier tier, List<ItemStack> inputs, ItemStack output, FluidStack input,
                     FluidStack result) {
            this(id, tier, inputs, output, input, result, ENERGY, false);
        }

        /**
         * These accessor overrides return fresh copies each time; code in this class that only
         * reads the inputs uses the field directly to skip the copying.
         */
        public List<ItemStack> inputs() {
            return inputs.stream().map(ItemStack::copy).toList();
        }

        public ItemStack output() {
            return output.copy();
        }

        public FluidStack fluidInput() {
            return fluidInput.copy();
        }

        public FluidStack fluidOutput() {
            return fluidOutput.copy();
        }

        /**
         * Returns 1000 only for the built-in entry whose id is FakeDataFlow.RECIPE and 0
         * otherwise; displayInputs and isCorrosionInput use it as a yes/no flag.
         */
        public int dataFlow() {
            return !custom && id.equals(FakeDataFlow.RECIPE) ? 1000 : 0;
        }

        /**
         * True only for the two built-in entries added by addLightningTechProduct.
         * legacyNetworkPowerRecipe considers no other entries.
         */
        public boolean directNetworkPower() {
            return !custom && id.getNamespace().equals("ae2mm")
                    && (id.getPath().equals(PATH_PREFIX + FLOATING_MATTER)
                    || id.getPath().equals(PATH_PREFIX + FIRMAMENT_DUST));
        }

        /**
         * Builds the slot list shown for a recipe, which can differ from the list actually
         * consumed. Nine-element lists use index 4 as the centre. Most layouts spread the real
         * counts over single slots: cobweb needs 5 sticks and 4 dye, shown as sticks at the five
         * even indices and dye at the four odd ones.
         */
        public List<ItemStack> displayInputs() {
            if (custom) return inputs();
            if (dataFlow() > 0) {
                // Four empty slots put the single input at index 4, the same index the nine-slot
                // layouts use as the centre.
                ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(5, ItemStack.EMPTY));
                grid.set(4, inputs.getFirst().copy());
                return List.copyOf(grid);
            }
            // Chosen by output item, not path. It shows 8 stone slots of 512 around one deepslate
            // slot of 512, which adds up to the real inputs: 8 × 512 = 4096 stone and 512
            // deepslate.
            if (output.is(Items.BEDROCK)) {
                ArrayList<ItemStack> grid = new ArrayList<>();
                for (int i = 0; i < 9; i++) grid.add(s(i == 4 ? Items.DEEPSLATE : Items.STONE, 512));
                return List.copyOf(grid);
            }
            return switch (id.getPath()) {
                case PATH_PREFIX + "matter_ball_nugget" -> ring(Items.IRON_NUGGET, Items.WHITE_DYE);
                case PATH_PREFIX + "matter_ball_ingot" -> ring(Items.IRON_INGOT, Items.WHITE_DYE);
                case PATH_PREFIX + "matter_ball_block" -> ring(Items.IRON_BLOCK, Items.WHITE_DYE);
                case PATH_PREFIX + "singularity" -> ring(item("ae2:fluix_pearl"), item("ae2:matter_ball"));
                // The centre is the first input (the helmet) and the eight surrounding slots are
                // the second input, each with count 1, regardless of the real counts.
                case PATH_PREFIX + "creeper_head", PATH_PREFIX + "skeleton_skull", PATH_PREFIX + "zombie_head" ->
                        ring(inputs.getFirst().getItem(), inputs.get(1).getItem());
                // Follows addMeteorite's input order: entro stack, cell component, sky stone.
                // Index 4 shows the sky stone with its full count (8 for grade 0); other even
                // indices show the entro stack and odd indices the cell component, each with count
                // 1.
                case PATH_PREFIX + "data_meteorite_0", PATH_PREFIX + "data_meteorite_1",
                     PATH_PREFIX + "data_meteorite_2" -> IntStream.range(0, 9)
                        .mapToObj(i -> i == 4 ? inputs.get(2).copy() : inputs.get(i % 2).copyWithCount(1))
                        .toList();
                case PATH_PREFIX + "cobweb" -> IntStream.range(0, 9)
                        .mapToObj(i -> s(i % 2 == 0 ? Items.STICK : Items.WHITE_DYE, 1)).toList();
                // Follows addFlower's input order. The dye sits at index 1, green dye at 3, 5, 6
                // and 8 (four, the real count) and sticks at 4 and 7 (two, the real count).
                case PATH_PREFIX + "poppy", PATH_PREFIX + "dandelion", PATH_PREFIX + "cornflower",
                     PATH_PREFIX + "blue_orchid" -> List.of(ItemStack.EMPTY, inputs.getFirst().copyWithCount(1), ItemStack.EMPTY,
                        s(Items.GREEN_DYE, 1), s(Items.STICK, 1), s(Items.GREEN_DYE, 1),
                        s(Items.GREEN_DYE, 1), s(Items.STICK, 1), s(Items.GREEN_DYE, 1));
                // A five-slot list with index 2 empty shows four poppies, matching the single
                // input of 4.
                case PATH_PREFIX + "rose_bush" -> List.of(s(Items.POPPY, 1), s(Items.POPPY, 1), ItemStack.EMPTY,
                        s(Items.POPPY, 1), s(Items.POPPY, 1));
                default -> inputs.stream().map(ItemStack::copy).toList();
            };
        }

        /**
         * Nine one-count stacks, with the centre item at index 4.
         */
        private static List<ItemStack> ring(Item center, Item surround) {
            ArrayList<ItemStack> grid = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) grid.add(s(i == 4 ? center : surround, 1));
            return List.copyOf(grid);
        }

        /**
         * Makes one Need per input, carrying that input's count. Custom entries require the same
         * item and components. Built-in entries require the same item, and a matching potion only
         * when the template has potion contents, so the water bottle in dragon_breath accepts only
         * water. Other components are not compared. The fluid need compares fluid and components
         * with the fluid input, and its amount is the fluid input's amount. An empty item output
         * gives an empty output list, as in the fluid-only lava entry.
         */
        public NativeRecipes.Entry nativeEntry() {
            return new NativeRecipes.Entry(id, this, inputs.stream().map(input -> new NativeRecipes.Need(
                    stack -> custom ? ItemStack.isSameItemSameComponents(input, stack)
                            : stack.is(input.getItem()) && (!input.has(DataComponents.POTION_CONTENTS)
                            || Objects.equals(input.get(DataComponents.POTION_CONTENTS),
                            stack.get(DataComponents.POTION_CONTENTS))), input.getCount())).toList(),
                    fluid -> FluidStack.isSameFluidSameComponents(fluid, fluidInput), fluidInput.getAmount(),
                    output.isEmpty() ? List.of() : List.of(output.copy()), fluidOutput.copy(), energy, 0, null);
        }
    }

    /**
     * Holder class whose static field is set when the class is first used, on the first all()
     * call. create() therefore runs once and the same unmodifiable list is shared after that.
     */
    private static final class Catalog {
        private static final List<Entry> ALL = create();
    }

    public static List<Entry> all() {
        return Catalog.ALL;
    }

    /**
     * Finds the built-in direct-power recipe that accounts for a finished batch. It returns null
     * unless all of these hold: there is exactly one result stack; that stack is ae2lt
     * floating_matter or firmament_dust; its count is a positive multiple of the per-charge size;
     * requiredPower equals the recipe energy times the number of charges; and matching consumes
     * every power source stack in full.
     */
    public static ResourceLocation legacyNetworkPowerRecipe(List<ItemStack> results, List<ItemStack> powerSources,
                                                            double requiredPower, boolean priorityInterfaceNearby) {
        if (results.size() != 1 || powerSources.isEmpty()) return null;
        ItemStack result = results.getFirst();
        ResourceLocation resultId = BuiltInRegistries.ITEM.getKey(result.getItem());
        if (!resultId.getNamespace().equals("ae2lt")
                || (!resultId.getPath().equals(FLOATING_MATTER) && !resultId.getPath().equals(FIRMAMENT_DUST))) return null;
        // Example: 192 results without a nearby priority interface give 192 / 64 = 3 charges. 288
        // results give 3 charges with one (288 / 96) but are rejected without one, because 288 is
        // not a multiple of 64.
        int perCharge = priorityInterfaceNearby ? 96 : 64;
        if (result.getCount() <= 0 || result.getCount() % perCharge != 0) return null;
        int charges = result.getCount() / perCharge;
        for (var recipe : all()) {
            if (!recipe.directNetworkPower() || !result.is(recipe.output().getItem())
                    || requiredPower != recipe.energy() * charges) continue;
            // The code treats a null result as no match and reads used[i] as the amount taken from
            // powerSources.get(i).
            int[] used = recipe.nativeEntry().match(powerSources, FluidStack.EMPTY, charges);
            if (used == null) continue;
            // A match that leaves part of any checked source stack unused is rejected, and the
            // loop moves on to the next recipe.
            boolean exact = IntStream.range(0, used.length)
                    .allMatch(index -> used[index] == powerSources.get(index).getCount());
            if (exact) return recipe.id();
        }
        return null;
    }

    /**
     * Keeps catalogue order; which tiers are included is decided entirely by FakeTier.supports.
     */
    public static List<Entry> available(FakeTier tier) {
        return all().stream().filter(recipe -> tier.supports(recipe.tier())).toList();
    }

    /**
     * If the level's catalogue for this machine has no additions and no disabled recipes, the
     * plain tier list is returned. Otherwise datapack additions come first and take the requested
     * tier, followed by the built-ins that catalog.allowsPrimary still allows.
     */
    public static List<Entry> available(Level level, FakeTier tier) {
        MachineProcessingRecipes.Catalog catalog = MachineProcessingRecipes.forMachine(level, tier.id);
        if (catalog.additions().isEmpty() && catalog.disabled().isEmpty()) return available(tier);
        List<Entry> result = new ArrayList<>();
        for (RecipeHolder<MachineProcessingRecipe> holder : catalog.additions()) {
            MachineProcessingRecipe value = holder.value();
            // Only AE item keys become item inputs. Fluids are picked up separately by fluid(),
            // only the first item output becomes the Entry output, and any other item outputs are
            // not carried over.
            List<ItemStack> inputs = value.inputs().stream().filter(input -> input.what() instanceof AEItemKey)
                    .map(MachineProcessingRecipe::item).toList();
            ItemStack output = value.outputs().stream().filter(produced -> produced.what() instanceof AEItemKey)
                    .map(MachineProcessingRecipe::item).findFirst().orElse(ItemStack.EMPTY);
            result.add(new Entry(holder.id(), tier, inputs, output, fluid(value.inputs()), fluid(value.outputs()),
                    value.energy() < 0 ? ENERGY : value.energy(), true));
        }
        // Built-ins with an item output are checked by that stack. Fluid-only built-ins are
        // checked by fluid id, and by null when they have neither output.
        available(tier).stream().filter(recipe -> recipe.output().isEmpty()
                        ? catalog.allowsPrimary(recipe.fluidOutput().isEmpty() ? null : AEFluidKey.of(
                        recipe.fluidOutput()).getId())
                        : catalog.allowsPrimary(recipe.output()))
                .forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * Takes the first fluid stack only. The long amount is narrowed with an int cast, and EMPTY is
     * returned when no fluid is present.
     */
    private static FluidStack fluid(List<GenericStack> values) {
        return values.stream().filter(value -> value.what() instanceof AEFluidKey)
                .map(value -> ((AEFluidKey) value.what()).toStack((int) value.amount()))
                .findFirst().orElse(FluidStack.EMPTY);
    }

    /**
     * isSameItemSameComponents ignores count, so any count of a recipe's output item and
     * components matches; an empty stack is always false. The recipe list is rebuilt on every
     * call.
     */
    public static boolean isOutput(Level level, FakeTier tier, ItemStack stack) {
        return !stack.isEmpty() && available(level, tier).stream()
                .anyMatch(recipe -> ItemStack.isSameItemSameComponents(recipe.output(), stack));
    }

    /**
     * Only the built-in data-flow entry counts, since dataFlow() is 0 for custom entries. The
     * stack is matched against its first input by item alone.
     */
    public static boolean isCorrosionInput(Level level, ItemStack stack) {
        return available(level, FakeTier.REAL).stream()
                .anyMatch(recipe -> recipe.dataFlow() > 0 && stack.is(recipe.inputs.getFirst().getItem()));
    }

    public static List<NativeRecipes.Entry> selectedNativeEntries(Level level, FakeTier tier, ItemStack selected) {
        return select(nativeEntries(level, tier), selected);
    }

    /**
     * Example: clay_from_1 makes 8 clay and clay_from_2 makes 64. Selecting 64 clay keeps only
     * clay_from_2. Selecting 10 clay matches both by item, then neither by count, so the result is
     * an empty list.
     */
    static List<NativeRecipes.Entry> select(List<NativeRecipes.Entry> recipes, ItemStack selected) {
        List<NativeRecipes.Entry> matches = recipes.stream().filter(recipe -> recipe.outputs().stream()
                .anyMatch(output -> ItemStack.isSameItemSameComponents(output, selected))).toList();
        if (matches.size() <= 1) return matches;
        // Several recipes share the selected output; narrow them down by the selected count.
        return matches.stream()
                .filter(recipe -> recipe.outputs().stream().anyMatch(output -> output.getCount() == selected.getCount()))
                .toList();
    }

    /**
     * Passes a null level through to MachineProcessingRecipes.forMachine.
     */
    public static List<NativeRecipes.Entry> nativeEntries(FakeTier tier) {
        return nativeEntries(null, tier);
    }

    /**
     * Sorts by descending number of input stacks, then by descending total input count. Stream
     * sorting keeps ties in catalogue order. Example: diamond_from_10, with three inputs, comes
     * before every two-input entry; among two-input entries, bedrock (512 + 4096) comes before
     * heavy_core_from_28 (512 + 64).
     */
    public static List<NativeRecipes.Entry> nativeEntries(Level level, FakeTier tier) {
        return available(level, tier).stream()
                .sorted(Comparator.comparingInt((Entry recipe) -> recipe.inputs.size()).reversed()
                        .thenComparing(Comparator.<Entry>comparingInt(recipe -> recipe.inputs.stream()
                                .mapToInt(ItemStack::getCount).sum()).reversed()))
                .map(Entry::nativeEntry).toList();
    }

    private static ItemStack s(Item item, int count) {
        return new ItemStack(item, count);
    }

    /**
     * getHolderOrThrow throws if the ponder instrument is not registered.
     */
    private static ItemStack ponder() {
        return InstrumentItem.create(Items.GOAT_HORN,
                BuiltInRegistries.INSTRUMENT.getHolderOrThrow(Instruments.PONDER_GOAT_HORN));
    }

    /**
     * Its potion contents are what the built-in potion check in nativeEntry compares against.
     */
    private static ItemStack water() {
        return PotionContents.createItemStack(Items.POTION, Potions.WATER);
    }

    /**
     * Built-in entries get the ae2mm namespace with the fake/ path prefix, default energy, no
     * fluids and custom = false.
     */
    private static void add(List<Entry> recipes, FakeTier tier, String path, ItemStack output, ItemStack... inputs) {
        recipes.add(new Entry(ResourceLocation.fromNamespaceAndPath("ae2mm", PATH_PREFIX + path), tier, List.of(inputs),
                output));
    }

    /**
     * The dye must stay first, because displayInputs places inputs.getFirst() as the flower's top
     * slot.
     */
    private static void addFlower(List<Entry> recipes, String path, Item flower, Item dye) {
        add(recipes, FakeTier.FLAWED, path, s(flower, 1), s(dye, 1), s(Items.GREEN_DYE, 4), s(Items.STICK, 2));
    }

    /**
     * 8 stained glass, 1 snow block and 1000 units of water make 8 of the ice item, with no fluid
     * output.
     */
    private static void addIce(List<Entry> recipes, FakeTier tier, String path, Item output, Item glass) {
        recipes.add(new Entry(ResourceLocation.fromNamespaceAndPath("ae2mm", PATH_PREFIX + path), tier,
                List.of(s(glass, 8), s(Items.SNOW_BLOCK, 1)), s(output, 8),
                new FluidStack(Fluids.WATER, 1000), FluidStack.EMPTY));
    }

    /**
     * Entry order here sets the order of available(tier) and breaks ties in the nativeEntries
     * sort. Entries from optional namespaces are added only when their items, and for the
     * data-flow entry its fluid, are registered.
     */
    private static List<Entry> create() {
        if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("ae2:certus_quartz_crystal")))
            throw new IllegalStateException("Missing required AE2 certus crystal");
        Item certus = BuiltInRegistries.ITEM.get(ResourceLocation.parse("ae2:certus_quartz_crystal"));
        ArrayList<Entry> recipes = new ArrayList<>();
        add(recipes, FakeTier.FLAWED, "clay_from_1", s(Items.CLAY, 8), s(Items.DIRT, 8), s(Items.SUGAR, 1));
        add(recipes, FakeTier.FLAWED, "clay_from_2", s(Items.CLAY, 64), s(Items.DIRT, 64), s(Items.SLIME_BALL, 1));
        add(recipes, FakeTier.FLAWED, "gravel_from_3", s(Items.GRAVEL, 64), s(Items.COBBLESTONE, 64), s(Items.GRAY_DYE, 8));
        add(recipes, FakeTier.FLAWED, "sand_from_4", s(Items.SAND, 64), s(Items.GRAVEL, 64), s(Items.YELLOW_DYE, 8));
        add(recipes, FakeTier.FLAWED, "dirt_from_5", s(Items.DIRT, 64), s(Items.GRAVEL, 64), s(Items.BROWN_DYE, 8));
        add(recipes, FakeTier.FLAWED, "slime_ball_from_6", s(Items.SLIME_BALL, 16), s(Items.CLAY_BALL, 64), s(Items.LIME_DYE, 8));
        add(recipes, FakeTier.FLAWED, "coal_from_7", s(Items.COAL, 8), s(Items.FLINT, 8), s(Items.BLACK_DYE, 8));
        add(recipes, FakeTier.PERFECT, "emerald_from_8", s(Items.EMERALD, 1), s(Items.SLIME_BALL, 8), s(Items.LIME_DYE, 8));
        add(recipes, FakeTier.FLAWED, "lapis_lazuli_from_9", s(Items.LAPIS_LAZULI, 16), s(Items.BLUE_DYE, 8), s(Items.GREEN_DYE, 8));
        add(recipes, FakeTier.PERFECT, "diamond_from_10", s(Items.DIAMOND, 8), s(Items.COAL, 64), s(Items.LIGHT_BLUE_DYE, 8), s(Items.BLUE_DYE, 8));
        add(recipes, FakeTier.FLAWED, "quartz_from_11", s(Items.QUARTZ, 16), new ItemStack(certus, 8), s(Items.LIGHT_GRAY_DYE, 8));
        add(recipes, FakeTier.PERFECT, "amethyst_shard_from_12", s(Items.AMETHYST_SHARD, 1), s(Items.STICK, 8), s(Items.PURPLE_DYE, 8));
        add(recipes, FakeTier.PERFECT, "turtle_scute_from_13", s(Items.TURTLE_SCUTE, 1), s(Items.LIME_DYE, 8));
        add(recipes, FakeTier.PERFECT, "armadillo_scute_from_14", s(Items.ARMADILLO_SCUTE, 1), s(Items.BROWN_DYE, 8));
        add(recipes, FakeTier.FLAWED, "prismarine_shard_from_15", s(Items.PRISMARINE_SHARD, 8), s(Items.FLINT, 8), s(Items.GLOW_INK_SAC, 8));
        add(recipes, FakeTier.FLAWED, "glow_ink_sac_from_16", s(Items.GLOW_INK_SAC, 8), s(Items.INK_SAC, 8), s(Items.GLOWSTONE_DUST, 1));
        add(recipes, FakeTier.FLAWED, "ink_sac_from_17", s(Items.INK_SAC, 8), s(Items.LEATHER, 1), s(Items.BLACK_DYE, 8));
        add(recipes, FakeTier.FLAWED, "prismarine_crystals_from_18", s(Items.PRISMARINE_CRYSTALS, 8), s(Items.NETHER_WART, 8), s(Items.GLOW_INK_SAC, 8));
        add(recipes, FakeTier.FLAWED, "iron_ingot_from_19", s(Items.IRON_INGOT, 8), s(Items.BRICK, 8), s(Items.WHITE_DYE, 8));
        add(recipes, FakeTier.FLAWED, "copper_ingot_from_20", s(Items.COPPER_INGOT, 8), s(Items.BRICK, 8), s(Items.BROWN_DYE, 8));
        add(recipes, FakeTier.FLAWED, "gold_ingot_from_21", s(Items.GOLD_INGOT, 8), s(Items.BRICK, 8), s(Items.YELLOW_DYE, 8));
        add(recipes, FakeTier.PERFECT, "netherite_scrap_from_22", s(Items.NETHERITE_SCRAP, 1), s(Items.FIRE_CHARGE, 1), s(Items.BROWN_DYE, 1), s(Items.NETHER_BRICK, 1));
        add(recipes, FakeTier.PERFECT, "netherite_ingot_from_23", s(Items.NETHERITE_INGOT, 1), s(Items.IRON_INGOT, 64), s(Items.BLACK_DYE, 64));
        add(recipes, FakeTier.PERFECT, "nautilus_shell_from_24", s(Items.NAUTILUS_SHELL, 1), s(Items.CHEST, 8), s(Items.PUFFERFISH, 1));
        add(recipes, FakeTier.PERFECT, "heart_of_the_sea_from_25", s(Items.HEART_OF_THE_SEA, 1), s(Items.CHEST, 8), s(Items.GLOW_INK_SAC, 1));
        add(recipes, FakeTier.FLAWED, "blaze_rod_from_26", s(Items.BLAZE_ROD, 1), s(Items.STICK, 8), s(Items.ORANGE_DYE, 8));
        add(recipes, FakeTier.PERFECT, "breeze_rod_from_27", s(Items.BREEZE_ROD, 1), s(Items.STICK, 8), s(Items.LIGHT_BLUE_DYE, 8));
        add(recipes, FakeTier.PERFECT, "heavy_core_from_28", s(Items.HEAVY_CORE, 1), s(Items.IRON_BLOCK, 512), s(Items.GRAY_DYE, 64));
        add(recipes, FakeTier.PERFECT, "nether_star_from_29", s(Items.NETHER_STAR, 1), s(Items.PRISMARINE_SHARD, 64), s(Items.WHITE_DYE, 512));
        add(recipes, FakeTier.PERFECT, "shulker_shell_from_30", s(Items.SHULKER_SHELL, 8), s(Items.CHEST, 8), s(Items.PURPLE_DYE, 8));
        add(recipes, FakeTier.PERFECT, "echo_shard_from_31", s(Items.ECHO_SHARD, 1), s(Items.AMETHYST_SHARD, 1), s(Items.BLACK_DYE, 8));
        add(recipes, FakeTier.PERFECT, "ponder_from_32", ponder(), s(Items.BONE, 8), s(Items.BLACK_DYE, 8));
        add(recipes, FakeTier.FLAWED, "leather_from_33", s(Items.LEATHER, 1), s(Items.BROWN_DYE, 1), s(Items.PAPER, 1));
        add(recipes, FakeTier.PERFECT, "phantom_membrane_from_34", s(Items.PHANTOM_MEMBRANE, 1), s(Items.LEATHER, 1), s(Items.LIGHT_GRAY_DYE, 1));
        add(recipes, FakeTier.PERFECT, "netherite_upgrade_smithing_template_from_35", s(Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE, 1), s(Items.NETHERRACK, 1), s(Items.DIAMOND, 1), s(Items.LIGHT_BLUE_STAINED_GLASS_PANE, 1), s(Items.NETHERITE_INGOT, 1));
        add(recipes, FakeTier.FLAWED, "rabbit_foot", s(Items.RABBIT_FOOT, 16), s(Items.RABBIT_HIDE, 8), s(Items.LEATHER_BOOTS, 1));
        add(recipes, FakeTier.PERFECT, "bedrock", s(Items.BEDROCK, 1), s(Items.DEEPSLATE, 512), s(Items.STONE, 4096));
        add(recipes, FakeTier.PERFECT, "ghast_tear", s(Items.GHAST_TEAR, 8), s(Items.NETHER_WART, 8), s(Items.SUGAR, 8));
        add(recipes, FakeTier.PERFECT, "dragon_breath", s(Items.DRAGON_BREATH, 1), water(), s(Items.GLOW_INK_SAC, 8));
        add(recipes, FakeTier.REAL, "dragon_egg", s(Items.DRAGON_EGG, 1), s(Items.EGG, 1), s(Items.BLACK_DYE, 8));
        add(recipes, FakeTier.REAL, "end_portal_frame", s(Items.END_PORTAL_FRAME, 1), s(Items.ENDER_EYE, 1), s(Items.END_STONE, 1), s(Items.ENCHANTING_TABLE, 1));
        add(recipes, FakeTier.REAL, "reinforced_deepslate", s(Items.REINFORCED_DEEPSLATE, 1), s(Items.BEDROCK, 1), s(Items.BONE_BLOCK, 1), s(Items.DEEPSLATE, 1));
        add(recipes, FakeTier.REAL, "elytra", s(Items.ELYTRA, 1), s(Items.PHANTOM_MEMBRANE, 2), s(Items.STICK, 1));
        add(recipes, FakeTier.REAL, "dragon_head", s(Items.DRAGON_HEAD, 1), s(Items.DRAGON_EGG, 1), s(Items.BLACK_DYE, 1), s(Items.BONE_BLOCK, 1));
        add(recipes, FakeTier.REAL, "creeper_head", s(Items.CREEPER_HEAD, 1), s(Items.TURTLE_HELMET, 1), s(Items.GUNPOWDER, 8));
        add(recipes, FakeTier.REAL, "skeleton_skull", s(Items.SKELETON_SKULL, 1), s(Items.IRON_HELMET, 1), s(Items.BONE, 8));
        add(recipes, FakeTier.REAL, "zombie_head", s(Items.ZOMBIE_HEAD, 1), s(Items.TURTLE_HELMET, 1), s(Items.ROTTEN_FLESH, 8));
        // The only fluid-to-fluid built-in: 1 orange dye and 1000 water make 1000 lava, with an
        // empty item output.
        recipes.add(new Entry(ResourceLocation.parse("ae2mm:fake/lava"), FakeTier.FLAWED, List.of(s(Items.ORANGE_DYE, 1)), ItemStack.EMPTY, new FluidStack(Fluids.WATER, 1000), new FluidStack(Fluids.LAVA, 1000)));
        add(recipes, FakeTier.FLAWED, "obsidian", s(Items.OBSIDIAN, 1), s(Items.COBBLESTONE, 1), s(Items.BLACK_DYE, 1));
        add(recipes, FakeTier.FLAWED, "ochre_froglight", s(Items.OCHRE_FROGLIGHT, 1), s(Items.SEA_LANTERN, 1), s(Items.YELLOW_DYE, 1));
        add(recipes, FakeTier.FLAWED, "verdant_froglight", s(Items.VERDANT_FROGLIGHT, 1), s(Items.SEA_LANTERN, 1), s(Items.LIME_DYE, 1));
        add(recipes, FakeTier.FLAWED, "pearlescent_froglight", s(Items.PEARLESCENT_FROGLIGHT, 1), s(Items.SEA_LANTERN, 1), s(Items.PINK_DYE, 1));
        add(recipes, FakeTier.PERFECT, "crying_obsidian", s(Items.CRYING_OBSIDIAN, 1), s(Items.OBSIDIAN, 1), s(Items.PURPLE_DYE, 1), s(Items.GHAST_TEAR, 1));
        // These lookups throw if the AE2 items are absent, which stops catalogue creation
        // altogether.
        Item matterBall = item("ae2:matter_ball");
        Item singularity = item("ae2:singularity");
        Item fluixPearl = item("ae2:fluix_pearl");
        add(recipes, FakeTier.FLAWED, "matter_ball_nugget", s(matterBall, 1), s(Items.IRON_NUGGET, 1), s(Items.WHITE_DYE, 8));
        add(recipes, FakeTier.PERFECT, "matter_ball_ingot", s(matterBall, 8), s(Items.IRON_INGOT, 1), s(Items.WHITE_DYE, 8));
        add(recipes, FakeTier.REAL, "matter_ball_block", s(matterBall, 64), s(Items.IRON_BLOCK, 1), s(Items.WHITE_DYE, 8));
        add(recipes, FakeTier.PERFECT, "singularity", s(singularity, 8), s(matterBall, 8), s(fluixPearl, 1));
        add(recipes, FakeTier.FLAWED, "bee_nest", s(Items.BEE_NEST, 1), s(Items.HONEYCOMB_BLOCK, 1), s(Items.OAK_LOG, 1));
        add(recipes, FakeTier.FLAWED, "cobbled_deepslate", s(Items.COBBLED_DEEPSLATE, 1), s(Items.COBBLESTONE, 1), s(Items.FLINT, 1));
        add(recipes, FakeTier.FLAWED, "basalt", s(Items.BASALT, 1), s(Items.DEEPSLATE, 1), s(Items.FLINT, 1));
        add(recipes, FakeTier.FLAWED, "red_sand", s(Items.RED_SAND, 8), s(Items.SAND, 8), s(Items.RED_DYE, 1));
        add(recipes, FakeTier.FLAWED, "tuff", s(Items.TUFF, 8), s(Items.GRAVEL, 8), s(Items.GRAY_DYE, 1));
        add(recipes, FakeTier.FLAWED, "dripstone_block", s(Items.DRIPSTONE_BLOCK, 8), s(Items.STONE, 8), s(Items.BROWN_DYE, 1));
        add(recipes, FakeTier.FLAWED, "granite", s(Items.GRANITE, 8), s(Items.GRAVEL, 8), s(Items.BROWN_DYE, 1));
        add(recipes, FakeTier.FLAWED, "diorite", s(Items.DIORITE, 8), s(Items.GRAVEL, 8), s(Items.WHITE_DYE, 1));
        add(recipes, FakeTier.FLAWED, "andesite", s(Items.ANDESITE, 16), s(Items.STONE, 8), s(Items.GRAVEL, 8));
        add(recipes, FakeTier.FLAWED, "calcite", s(Items.CALCITE, 8), s(Items.DIORITE, 8), s(Items.QUARTZ, 1));
        add(recipes, FakeTier.FLAWED, "blackstone", s(Items.BLACKSTONE, 8), s(Items.COBBLED_DEEPSLATE, 8), s(Items.BLACK_DYE, 1));
        addIce(recipes, FakeTier.FLAWED, "ice", Items.ICE, Items.CYAN_STAINED_GLASS);
        add(recipes, FakeTier.FLAWED, "acacia_log", s(Items.ACACIA_LOG, 8), s(Items.OAK_LOG, 8), s(Items.BRICK, 1));
        add(recipes, FakeTier.FLAWED, "honeycomb", s(Items.HONEYCOMB, 8), s(Items.SUGAR, 8), s(Items.ORANGE_DYE, 1));
        add(recipes, FakeTier.FLAWED, "cobweb", s(Items.COBWEB, 1), s(Items.STICK, 5), s(Items.WHITE_DYE, 4));
        addFlower(recipes, "poppy", Items.POPPY, Items.RED_DYE);
        add(recipes, FakeTier.FLAWED, "rose_bush", s(Items.ROSE_BUSH, 1), s(Items.POPPY, 4));
        add(recipes, FakeTier.FLAWED, "brown_mushroom_block", s(Items.BROWN_MUSHROOM_BLOCK, 1), s(Items.BROWN_MUSHROOM, 4));
        add(recipes, FakeTier.FLAWED, "shroomlight", s(Items.SHROOMLIGHT, 1), s(Items.BROWN_MUSHROOM_BLOCK, 1), s(Items.GLOWSTONE, 1));
        addFlower(recipes, "dandelion", Items.DANDELION, Items.YELLOW_DYE);
        addFlower(recipes, "cornflower", Items.CORNFLOWER, Items.BLUE_DYE);
        addFlower(recipes, "blue_orchid", Items.BLUE_ORCHID, Items.LIGHT_BLUE_DYE);
        addIce(recipes, FakeTier.PERFECT, "packed_ice", Items.PACKED_ICE, Items.LIGHT_BLUE_STAINED_GLASS);
        add(recipes, FakeTier.PERFECT, "wither_rose", s(Items.WITHER_ROSE, 1), s(Items.POPPY, 1), s(Items.BLACK_DYE, 1));
        addIce(recipes, FakeTier.REAL, "blue_ice", Items.BLUE_ICE, Items.BLUE_STAINED_GLASS);
        // Energy is given in FE and converted to AE. Each entry makes 64 items, the same as the
        // 64-per-charge batch size in legacyNetworkPowerRecipe without a priority interface.
        addLightningTechProduct(recipes, FLOATING_MATTER, 1_000_000_000L, s(Items.PHANTOM_MEMBRANE, 64), s(Items.SHEARS, 1));
        addLightningTechProduct(recipes, FIRMAMENT_DUST, 1_000_000L, s(Items.GLOWSTONE_DUST, 64), s(Items.FEATHER, 64));
        // reward is both the number of meteorites made and the number of sky stone blocks
        // consumed.
        addMeteorite(recipes, FakeTier.FLAWED, 0, "entro_crystal", "1k", 8);
        addMeteorite(recipes, FakeTier.PERFECT, 1, "entro_block", "64k", 16);
        addMeteorite(recipes, FakeTier.REAL, 2, "entro_ingot", "256k", 64);
        // optionalItem returns the registry's value for an unknown id, and the code treats
        // Items.AIR as meaning the item is absent.
        Item maximumMeteorite = optionalItem("data_energistics:data_meteorite_2");
        ResourceLocation corrosionId = FakeDataFlow.CORROSION_FLUID;
        // The data-flow entry needs the grade-2 meteorite item, the corrosion fluid in the fluid
        // registry, and a non-null FakeDataFlow.key().
        if (maximumMeteorite != Items.AIR && BuiltInRegistries.FLUID.containsKey(corrosionId)
                && FakeDataFlow.key() != null) {
            recipes.add(new Entry(FakeDataFlow.RECIPE, FakeTier.REAL, List.of(s(maximumMeteorite, 1)), ItemStack.EMPTY,
                    new FluidStack(Fluids.WATER, 1000),
                    new FluidStack(BuiltInRegistries.FLUID.get(corrosionId), 1000)));
        }
        return List.copyOf(recipes);
    }

    /**
     * Skipped when the ae2lt item is absent; always REAL tier and built-in.
     */
    private static void addLightningTechProduct(List<Entry> recipes, String path, long energyFe, ItemStack... inputs) {
        Item output = optionalItem("ae2lt:" + path);
        if (output == Items.AIR) return;
        recipes.add(new Entry(ResourceLocation.fromNamespaceAndPath("ae2mm", PATH_PREFIX + path), FakeTier.REAL,
                List.of(inputs), s(output, 64), FluidStack.EMPTY, FluidStack.EMPTY,
                PowerUnit.FE.convertTo(PowerUnit.AE, energyFe), false));
    }

    /**
     * The input order entro, cell component, sky stone is what the meteorite layout in
     * displayInputs depends on. The required AE2 lookups run only after both optional items are
     * found, and they throw if an AE2 item is missing.
     */
    private static void addMeteorite(List<Entry> recipes, FakeTier tier, int grade, String entro, String key, int reward) {
        String path = "data_meteorite_" + grade;
        Item meteorite = optionalItem("data_energistics:" + path);
        Item entroStack = optionalItem("extendedae:" + entro);
        if (meteorite == Items.AIR || entroStack == Items.AIR) return;
        add(recipes, tier, path, s(meteorite, reward), s(entroStack, 4),
                s(item("ae2:cell_component_" + key), 4), s(item("ae2:sky_stone_block"), reward));
    }

    /**
     * Does no presence check; callers compare the result with Items.AIR.
     */
    private static Item optionalItem(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /**
     * Checks the key first so a missing item throws with its id instead of returning the registry
     * default.
     */
    private static Item item(String id) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(key)) throw new IllegalStateException("Missing required item " + id);
        return BuiltInRegistries.ITEM.get(key);
    }

    private FakeRecipes() {}
}
