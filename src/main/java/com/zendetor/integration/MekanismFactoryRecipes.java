/*
 * Decides which recipe, if any, turns an exact set of input amounts into an exact set of output
 * amounts for a given set of factory machines, and returns it as a FactoryRecipes.Match or null.
 * Sources are tried in a fixed order: custom catalog additions, a built-in sodium heating rule,
 * reactor recipes built here, the native Mekanism recipe types tied to the machines, and recipes
 * the nutritional liquifier derives from each input item. Native recipes are matched by a
 * backtracking search that gives each ingredient slot one input key, then recomputes the outputs
 * from the chosen stacks and compares them exactly. The file also places, checks and unlinks the
 * bounding block above a machine.
 */
package com.zendetor.integration;

import appeng.api.config.PowerUnit;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryMachineTiers;
import com.zendetor.factory.FactoryRecipes;
import com.zendetor.factory.FactoryStructure;
import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToLongFunction;
import java.util.stream.Stream;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ChemicalChemicalToChemicalRecipe;
import mekanism.api.recipes.ChemicalCrystallizerRecipe;
import mekanism.api.recipes.ChemicalDissolutionRecipe;
import mekanism.api.recipes.ChemicalToChemicalRecipe;
import mekanism.api.recipes.ElectrolysisRecipe;
import mekanism.api.recipes.FluidChemicalToChemicalRecipe;
import mekanism.api.recipes.FluidToFluidRecipe;
import mekanism.api.recipes.ItemStackChemicalToObjectRecipe;
import mekanism.api.recipes.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ItemStackToFluidOptionalItemRecipe;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.NucleosynthesizingRecipe;
import mekanism.api.recipes.PressurizedReactionRecipe;
import mekanism.api.recipes.RotaryRecipe;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.basic.BasicItemStackToFluidOptionalItemRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.api.recipes.ingredients.FluidStackIngredient;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.block.attribute.Attribute;
import mekanism.common.block.attribute.AttributeHasBounding;
import mekanism.common.config.MekanismConfig;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.recipe.MekanismRecipeType;
import mekanism.common.tile.TileEntityBoundingBlock;
import mekanism.common.tile.machine.TileEntityNutritionalLiquifier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

public final class MekanismFactoryRecipes {
    /**
     * Recipe id reported when the sodium heating rule matches.
     */
    public static final ResourceLocation SODIUM_HEATING = ResourceLocation.parse("ae2mm:sodium_heating");
    public static final ResourceLocation SODIUM = ResourceLocation.parse("mekanism:sodium");
    public static final ResourceLocation SUPERHEATED_SODIUM = ResourceLocation.parse(
        "mekanism:superheated_sodium");
    /**
     * Exact amount on both sides of sodium heating: 1000 sodium in, 1000 superheated sodium out;
     * any other amount fails to match.
     */
    public static final long SODIUM_AMOUNT = 1000L;

    private MekanismFactoryRecipes() {
    }

    /**
     * Gives how much of a candidate key one ingredient slot needs; 0 means the key cannot fill
     * that slot.
     */
    private record Need(ToLongFunction<AEKey> amount) {
    }

    /**
     * Places bounding blocks only for machines whose bounding attribute is ABOVE_ONLY and returns
     * false for all others without placing anything; after placing, it returns true only if the
     * block above now points back at this machine.
     */
    public static boolean placeBoundingAbove(Level level, BlockPos machine) {
        BlockState state = level.getBlockState(machine);
        AttributeHasBounding bounding = Attribute.get(state, AttributeHasBounding.class);
        if (bounding != AttributeHasBounding.ABOVE_ONLY) {
            return false;
        }
        bounding.placeBoundingBlocks(level, machine, state);
        return isBoundingFor(level, machine.above(), machine);
    }

    /**
     * True only when the block entity at pos is a bounding block whose main position equals
     * machine.
     */
    public static boolean isBoundingFor(Level level, BlockPos pos, BlockPos machine) {
        return level.getBlockEntity(pos) instanceof TileEntityBoundingBlock part
            && machine.equals(part.getMainPos());
    }

    /**
     * Clears the main location of a bounding block at pos; any other block entity is left
     * untouched.
     */
    public static void unlinkBoundingOnRollback(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof TileEntityBoundingBlock part) {
            part.setMainLocation(null, false);
        }
    }

    /**
     * Maps are compared with equals, so key sets and amounts must be identical, not merely
     * sufficient.
     */
    public static FactoryRecipes.Match match(Level level, Set<ResourceLocation> machines, Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {
        MachineProcessingRecipes.Catalog catalog =
            MachineProcessingRecipes.forMachine(level, "factory");
        // Custom additions are checked first, so one with the same inputs and outputs wins over
        // every later source.
        for (RecipeHolder<MachineProcessingRecipe> holder : catalog.additions()) {
            MachineProcessingRecipe recipe = holder.value();
            // Additions holding chemical stacks are skipped while chemicals are unavailable.
            if (customAvailable(recipe)
                && inputs.equals(FactoryAmounts.of(recipe.inputs()))
                && outputs.equals(FactoryAmounts.of(recipe.outputs()))) {
                return new FactoryRecipes.Match(holder.id().toString(), inputs, outputs, Map.of(), recipe.energy());
            }
        }
        // Sodium heating is considered only when the catalog allows superheated sodium as a
        // primary product.
        FactoryRecipes.Match supplemental = catalog.allowsPrimary(SUPERHEATED_SODIUM)
            ? sodiumHeating(inputs, outputs)
            : null;
        if (supplemental != null) {
            return supplemental;
        }
        if (FactoryRecipes.chemicalsAvailable()) {
            for (ReactorRecipe recipe : reactorRecipes(machines)) {
                // A reactor recipe's primary product is its first output; if a chemical cannot be
                // turned into a key, amounts gives null and allowsPrimary rejects the recipe.
                if (allowsPrimary(catalog, amounts(recipe.outputs().toArray()))
                    && inputs.equals(amounts(recipe.inputs().toArray()))
                    && outputs.equals(amounts(recipe.outputs().toArray()))) {
                    return new FactoryRecipes.Match(recipe.id().toString(), inputs, outputs, Map.of(), recipe.energyAE());
                }
            }
        }
        // Incomplete recipes are skipped, and a native match still has to pass the catalog's
        // primary product filter.
        for (IMekanismRecipeTypeProvider<?, ?, ?> type : recipeTypes(machines)) {
            for (RecipeHolder<? extends MekanismRecipe<?>> holder : type.getRecipeType().getRecipes(level)) {
                MekanismRecipe<?> recipe = holder.value();
                if (recipe.isIncomplete()) {
                    continue;
                }
                String id = holder.id().toString();
                FactoryRecipes.Match result = nativeMatch(id, recipe, inputs, outputs);
                if (result != null && catalog.allowsPrimary(result.primaryProduct())) {
                    return result;
                }
            }
        }
        // Mekanism builds this recipe from the item itself rather than keeping a list.
        if (machines.stream().map(FactoryMachineTiers::baseMachine)
            .anyMatch(ResourceLocation.parse("mekanism:nutritional_liquifier")::equals)) {
            // Each item input is tried in turn as the food; inputs with no liquifier recipe are
            // skipped, and the match id comes from nutritionalId.
            for (AEKey key : inputs.keySet()) {
                if (key instanceof AEItemKey item) {
                    ResourceLocation id = nutritionalId(key.getId());
                    BasicItemStackToFluidOptionalItemRecipe recipe =
                        TileEntityNutritionalLiquifier.getRecipe(item.toStack(1));
                    if (recipe != null) {
                        FactoryRecipes.Match result = nativeMatch(id.toString(), recipe, inputs, outputs);
                        if (result != null && catalog.allowsPrimary(result.primaryProduct())) {
                            return result;
                        }
                    }
                }
            }
        }
        // Null means no source produced a match.
        return null;
    }

    /**
     * Null products fail; an empty product map passes; otherwise only the first key, which is the
     * first output added to the LinkedHashMap, is checked against the catalog.
     */
    private static boolean allowsPrimary(MachineProcessingRecipes.Catalog catalog, Map<AEKey, Long> products) {
        return products != null
            && (products.isEmpty() || catalog.allowsPrimary(products.keySet().iterator().next().getId()));
    }

    /**
     * For example minecraft:apple becomes mekanism:nutritional_liquification/minecraft/apple.
     */
    public static ResourceLocation nutritionalId(ResourceLocation item) {
        return ResourceLocation.fromNamespaceAndPath("mekanism",
            "nutritional_liquification/" + item.getNamespace() + "/" + item.getPath());
    }

    /**
     * Every input and output must be an item or fluid, or a chemical while chemicals are
     * available; a recipe with no stacks passes because allMatch on an empty stream is true.
     */
    public static boolean customAvailable(MachineProcessingRecipe recipe) {
        return Stream.concat(recipe.inputs().stream(), recipe.outputs().stream())
            .allMatch(s -> s.what() instanceof AEItemKey || s.what() instanceof AEFluidKey
                || FactoryRecipes.chemicalsAvailable() && FactoryChemicalKeys.isChemical(s.what()));
    }

    /**
     * Inputs and outputs hold ItemStack, FluidStack and ChemicalStack objects, which amounts turns
     * into key maps.
     */
    public record ReactorRecipe(ResourceLocation id, List<Object> inputs, List<Object> outputs,
                                double energyAE) {
    }

    /**
     * Builds a fresh list on each call, holding only recipes whose items and chemicals are
     * registered. The bio fuel recipe is added whatever the machines are, while fission and SPS
     * recipes need their upgrade machine in the set.
     */
    public static List<ReactorRecipe> reactorRecipes(Set<ResourceLocation> machines) {
        ArrayList<ReactorRecipe> recipes = new ArrayList<>();
        Optional<Item> bioFuel = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse("mekanism:block_bio_fuel"));
        ChemicalStack hydrogen = registeredChemical("hydrogen", 1000L);
        ChemicalStack ethene = registeredChemical("ethene", 1000L);
        // registeredChemical returns an empty stack for unknown names, which is why emptiness is
        // checked before adding.
        if (bioFuel.isPresent() && !hydrogen.isEmpty() && !ethene.isEmpty()) {
            recipes.add(new ReactorRecipe(ResourceLocation.parse("ae2mm:factory/bio_fuel_ethene"),
                List.of(new ItemStack(bioFuel.get()), new FluidStack(Fluids.WATER, 1000), hydrogen),
                List.of(ethene), 0.0));
        }
        if (machines.contains(FactoryStructure.Upgrade.FISSION.machine)) {
            // Fission pairs 1 fissile fuel with 1 nuclear waste, turning 20000 water into 20000
            // steam or 200000 sodium into 200000 superheated sodium.
            ChemicalStack fuel = registeredChemical("fissile_fuel", 1L);
            ChemicalStack waste = registeredChemical("nuclear_waste", 1L);
            ChemicalStack steam = registeredChemical("steam", 20_000L);
            ChemicalStack sodium = registeredChemical("sodium", 200_000L);
            ChemicalStack hotSodium = registeredChemical("superheated_sodium", 200_000L);
            if (!fuel.isEmpty() && !waste.isEmpty() && !steam.isEmpty()) {
                recipes.add(new ReactorRecipe(ResourceLocation.parse("ae2mm:factory/fission_water"),
                    List.of(fuel, new FluidStack(Fluids.WATER, 20_000)), List.of(waste, steam), 0.0));
            }
            if (!fuel.isEmpty() && !waste.isEmpty() && !sodium.isEmpty() && !hotSodium.isEmpty()) {
                recipes.add(new ReactorRecipe(ResourceLocation.parse("ae2mm:factory/fission_sodium"),
                    List.of(fuel, sodium), List.of(waste, hotSodium), 0.0));
            }
        }
        if (machines.contains(FactoryStructure.Upgrade.SPS.machine)) {
            // Polonium per antimatter comes from the Mekanism config, so this recipe follows
            // config changes.
            ChemicalStack polonium = registeredChemical("polonium",
                MekanismConfig.general.spsInputPerAntimatter.get());
            ChemicalStack antimatter = registeredChemical("antimatter", 1L);
            if (!polonium.isEmpty() && !antimatter.isEmpty()) {
                // Polonium amount times energy per input gives joules; dividing by the conversion
                // rate gives FE, which is then converted to AE. For example, 1000 input at 5 J
                // each is 5000 J, and at a rate of 2.5 that is 2000 FE before conversion.
                double joules = (double) polonium.getAmount() * MekanismConfig.general.spsEnergyPerInput.get();
                double energyAE = PowerUnit.FE.convertTo(PowerUnit.AE,
                    joules / MekanismConfig.general.forgeConversionRate.get());
                // Negative or NaN energy fails this check, and the upper bound keeps energyAE
                // times any int value within double range.
                if (energyAE >= 0 && energyAE <= Double.MAX_VALUE / Integer.MAX_VALUE) {
                    recipes.add(new ReactorRecipe(ResourceLocation.parse("ae2mm:factory/sps"),
                        List.of(polonium), List.of(antimatter), energyAE));
                }
            }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(recipes);
    }

    /**
     * Looks up mekanism:name; an unregistered name gives ChemicalStack.EMPTY instead of failing.
     */
    private static ChemicalStack registeredChemical(String name, long amount) {
        DefaultedRegistry<Chemical> registry = MekanismAPI.CHEMICAL_REGISTRY;
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("mekanism", name);
        return registry.getOptional(key)
            .map(chemical -> new ChemicalStack(registry.wrapAsHolder(chemical), amount))
            .orElse(ChemicalStack.EMPTY);
    }

    /**
     * Each machine is first reduced to its base form. The two mekmm factories are mapped before
     * the namespace check; any other non-mekanism machine, and any unlisted mekanism path, adds
     * nothing. The LinkedHashSet drops duplicate types, as when chemical_oxidizer and the mekmm
     * oxidizing factory both give OXIDIZING, and keeps first-seen order, which sets the search
     * order in match.
     */
    public static Set<IMekanismRecipeTypeProvider<?, ?, ?>> recipeTypes(Set<ResourceLocation> machines) {
        Set<IMekanismRecipeTypeProvider<?, ?, ?>> types = new LinkedHashSet<>();
        for (ResourceLocation actual : machines) {
            ResourceLocation machine = FactoryMachineTiers.baseMachine(actual);
            if (machine.equals(ResourceLocation.fromNamespaceAndPath("mekmm",
                "ultimate_oxidizing_factory"))) {
                types.add(MekanismRecipeType.OXIDIZING);
                continue;
            }
            if (machine.equals(ResourceLocation.fromNamespaceAndPath("mekmm",
                "ultimate_crystallizing_factory"))) {
                types.add(MekanismRecipeType.CRYSTALLIZING);
                continue;
            }
            if (!machine.getNamespace().equals("mekanism")) {
                continue;
            }
            switch (machine.getPath()) {
                case "ultimate_smelting_factory" -> types.add(MekanismRecipeType.SMELTING);
                case "ultimate_enriching_factory" -> types.add(MekanismRecipeType.ENRICHING);
                case "ultimate_crushing_factory" -> types.add(MekanismRecipeType.CRUSHING);
                case "ultimate_sawing_factory" -> types.add(MekanismRecipeType.SAWING);
                case "ultimate_purifying_factory" -> types.add(MekanismRecipeType.PURIFYING);
                case "ultimate_injecting_factory" -> types.add(MekanismRecipeType.INJECTING);
                case "ultimate_infusing_factory" -> types.add(MekanismRecipeType.METALLURGIC_INFUSING);
                case "chemical_infuser" -> types.add(MekanismRecipeType.CHEMICAL_INFUSING);
                case "chemical_oxidizer" -> types.add(MekanismRecipeType.OXIDIZING);
                case "chemical_crystallizer" -> types.add(MekanismRecipeType.CRYSTALLIZING);
                case "electrolytic_separator" -> types.add(MekanismRecipeType.SEPARATING);
                case "chemical_dissolution_chamber" -> types.add(MekanismRecipeType.DISSOLUTION);
                case "chemical_washer" -> types.add(MekanismRecipeType.WASHING);
                case "ultimate_compressing_factory" -> types.add(MekanismRecipeType.COMPRESSING);
                case "pressurized_reaction_chamber" -> types.add(MekanismRecipeType.REACTION);
                case "rotary_condensentrator" -> types.add(MekanismRecipeType.ROTARY);
                case "thermal_evaporation_controller" -> types.add(MekanismRecipeType.EVAPORATING);
                case "antiprotonic_nucleosynthesizer" -> types.add(MekanismRecipeType.NUCLEOSYNTHESIZING);
                case "solar_neutron_activator" -> types.add(MekanismRecipeType.ACTIVATING);
                case "isotopic_centrifuge" -> types.add(MekanismRecipeType.CENTRIFUGING);
                default -> {
                }
            }
        }
        return types;
    }

    /**
     * Matches only a single 1000 sodium input against a single 1000 superheated sodium output; it
     * returns null when chemicals are unavailable, when either chemical is unregistered, or when
     * no AE key can be built.
     */
    private static FactoryRecipes.Match sodiumHeating(Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {
        if (inputs.size() != 1 || outputs.size() != 1 || !FactoryRecipes.chemicalsAvailable()) {
            return null;
        }
        var registry = MekanismAPI.CHEMICAL_REGISTRY;
        if (!registry.containsKey(SODIUM) || !registry.containsKey(SUPERHEATED_SODIUM)) {
            return null;
        }
        AEKey input = FactoryChemicalKeys.key(new ChemicalStack(registry.wrapAsHolder(registry.get(SODIUM)), SODIUM_AMOUNT));
        AEKey output = FactoryChemicalKeys.key(new ChemicalStack(registry.wrapAsHolder(registry.get(SUPERHEATED_SODIUM)),
            SODIUM_AMOUNT));
        if (input == null || output == null || !inputs.equals(Map.of(input, SODIUM_AMOUNT))
            || !outputs.equals(Map.of(output, SODIUM_AMOUNT))) {
            return null;
        }
        return new FactoryRecipes.Match(SODIUM_HEATING.toString(), Map.copyOf(inputs), Map.copyOf(outputs));
    }

    /**
     * Per-tick chemical use is scaled to one operation: by the recipe's duration for
     * nucleosynthesizing, by 100 for dissolution and by 200 for the other per-tick recipes;
     * recipes without per-tick use get 1. For example, a per-tick need of 1 in an injecting recipe
     * becomes 200.
     */
    public static long chemicalUsageMultiplier(ItemStackChemicalToObjectRecipe<?> recipe) {
        if (recipe instanceof NucleosynthesizingRecipe nucleosynthesizing) {
            return recipe.perTickUsage() ? nucleosynthesizing.getDuration() : 1L;
        }
        return recipe.perTickUsage() ? recipe instanceof ChemicalDissolutionRecipe ? 100 : 200 : 1L;
    }

    /**
     * The first instanceof branch that fits decides. Each branch lists its Needs in the order its
     * output function reads them, so s.get(i) is the stack chosen for need i.
     */
    public static FactoryRecipes.Match nativeMatch(String id, MekanismRecipe<?> recipe,
                                            Map<AEKey, Long> inputs, Map<AEKey, Long> outputs) {
        if (recipe instanceof ItemStackToItemStackRecipe itemRecipe) {
            // Outputs are recomputed from the stacks actually chosen rather than taken from a
            // stored value.
            return plan(id, inputs, outputs, List.of(item(itemRecipe.getInput())),
                s -> amounts(itemRecipe.getOutput(item(s.get(0)))));
        }
        if (recipe instanceof ItemStackToChemicalRecipe itemToChemicalRecipe) {
            return plan(id, inputs, outputs, List.of(item(itemToChemicalRecipe.getInput())),
                s -> amounts(itemToChemicalRecipe.getOutput(item(s.get(0)))));
        }
        if (recipe instanceof ChemicalCrystallizerRecipe crystallizerRecipe) {
            return plan(id, inputs, outputs, List.of(chemical(crystallizerRecipe.getInput(), 1)),
                s -> amounts(crystallizerRecipe.getOutput(chemical(s.get(0)))));
        }
        if (recipe instanceof SawmillRecipe sawmillRecipe) {
            return plan(id, inputs, outputs, List.of(item(sawmillRecipe.getInput())), s -> {
                // The secondary output is taken at its maximum, so the expected outputs must list
                // the full secondary amount.
                SawmillRecipe.ChanceOutput chanceOutput = sawmillRecipe.getOutput(item(s.get(0)));
                return amounts(chanceOutput.getMainOutput(), chanceOutput.getMaxSecondaryOutput());
            });
        }
        if (recipe instanceof ItemStackChemicalToObjectRecipe<?> chemicalObjectRecipe) {
            // Only the chemical need is scaled; the item need keeps its own amount.
            long multiplier = chemicalUsageMultiplier(chemicalObjectRecipe);
            return plan(id, inputs, outputs,
                List.of(item(chemicalObjectRecipe.getItemInput()),
                    chemical(chemicalObjectRecipe.getChemicalInput(), multiplier)),
                s -> amounts(chemicalObjectRecipe.getOutput(item(s.get(0)), chemical(s.get(1)))));
        }
        if (recipe instanceof ChemicalToChemicalRecipe chemicalRecipe) {
            return plan(id, inputs, outputs, List.of(chemical(chemicalRecipe.getInput(), 1)),
                s -> amounts(chemicalRecipe.getOutput(chemical(s.getFirst()))));
        }
        if (recipe instanceof ChemicalChemicalToChemicalRecipe chemicalPairRecipe) {
            return plan(id, inputs, outputs,
                List.of(chemical(chemicalPairRecipe.getLeftInput(), 1),
                    chemical(chemicalPairRecipe.getRightInput(), 1)),
                s -> amounts(chemicalPairRecipe.getOutput(chemical(s.get(0)), chemical(s.get(1)))));
        }
        if (recipe instanceof ElectrolysisRecipe electrolysisRecipe) {
            return plan(id, inputs, outputs, List.of(fluid(electrolysisRecipe.getInput())), s -> {
                ElectrolysisRecipe.ElectrolysisRecipeOutput electrolysisOutput = electrolysisRecipe.getOutput(fluid(s.get(0)));
                return amounts(electrolysisOutput.left(), electrolysisOutput.right());
            });
        }
        if (recipe instanceof FluidChemicalToChemicalRecipe fluidChemicalRecipe) {
            return plan(id, inputs, outputs,
                List.of(fluid(fluidChemicalRecipe.getFluidInput()), chemical(fluidChemicalRecipe.getChemicalInput(), 1)),
                s -> amounts(fluidChemicalRecipe.getOutput(fluid(s.get(0)), chemical(s.get(1)))));
        }
        if (recipe instanceof FluidToFluidRecipe fluidRecipe) {
            return plan(id, inputs, outputs, List.of(fluid(fluidRecipe.getInput())),
                s -> amounts(fluidRecipe.getOutput(fluid(s.get(0)))));
        }
        if (recipe instanceof PressurizedReactionRecipe reactionRecipe) {
            return plan(id, inputs, outputs,
                List.of(item(reactionRecipe.getInputSolid()), fluid(reactionRecipe.getInputFluid()),
                    chemical(reactionRecipe.getInputChemical(), 1)), s -> {
                PressurizedReactionRecipe.PressurizedReactionRecipeOutput reactionOutput = reactionRecipe.getOutput(item(s.get(0)),
                    fluid(s.get(1)), chemical(s.get(2)));
                return amounts(reactionOutput.item(), reactionOutput.chemical());
            });
        }
        // The chemical-to-fluid direction is tried first under id suffix /to_fluid, then
        // fluid-to-chemical under /to_chemical; a rotary recipe with neither direction falls
        // through to the later checks.
        if (recipe instanceof RotaryRecipe rotaryRecipe) {
            if (rotaryRecipe.hasChemicalToFluid()) {
                FactoryRecipes.Match result = plan(id + "/to_fluid", inputs, outputs,
                    List.of(chemical(rotaryRecipe.getChemicalInput(), 1)),
                    s -> amounts(rotaryRecipe.getFluidOutput(chemical(s.get(0)))));
                if (result != null) {
                    return result;
                }
            }
            if (rotaryRecipe.hasFluidToChemical()) {
                return plan(id + "/to_chemical", inputs, outputs, List.of(fluid(rotaryRecipe.getFluidInput())),
                    s -> amounts(rotaryRecipe.getChemicalOutput(fluid(s.get(0)))));
            }
        }
        if (recipe instanceof ItemStackToFluidOptionalItemRecipe optionalItemRecipe) {
            FactoryRecipes.Match matched = plan(id, inputs, outputs,
                List.of(item(optionalItemRecipe.getInput())), s -> {
                    ItemStackToFluidOptionalItemRecipe.FluidOptionalItemOutput fluidOutput = optionalItemRecipe.getOutput(item(s.get(0)));
                    return amounts(fluidOutput.fluid(), fluidOutput.optionalItem());
                });
            if (matched == null) {
                return null;
            }
            // After a match, every item key in outputs, including the optional item, is also
            // copied into the returned map of the Match.
            Map<AEKey, Long> returned = new LinkedHashMap<>();
            outputs.forEach((key, amount) -> {
                if (key instanceof AEItemKey) {
                    returned.put(key, amount);
                }
            });
            return new FactoryRecipes.Match(matched.recipe(), matched.inputs(), matched.outputs(), Map.copyOf(returned),
                matched.nativeEnergyAE(), matched.primaryProduct());
        }
        // Null for recipe types none of the branches handle.
        return null;
    }

    /**
     * Non-item keys need 0; for an item key, the ingredient is tested on a one-count stack and
     * asked for its needed amount.
     */
    private static Need item(ItemStackIngredient ingredient) {
        return new Need(key -> key instanceof AEItemKey item && ingredient.testType(item.toStack(1))
            ? ingredient.getNeededAmount(item.toStack(1))
            : 0L);
    }

    private static Need fluid(FluidStackIngredient ingredient) {
        return new Need(key -> key instanceof AEFluidKey fluid && ingredient.testType(fluid.toStack(1))
            ? ingredient.getNeededAmount(fluid.toStack(1))
            : 0L);
    }

    /**
     * A key that gives an empty one-unit stack is not a chemical and needs 0; multiplyExact throws
     * ArithmeticException on overflow rather than wrapping.
     */
    private static Need chemical(ChemicalStackIngredient ingredient, long multiplier) {
        return new Need(key -> {
            ChemicalStack stack = FactoryChemicalKeys.stack(key, 1L);
            return !stack.isEmpty() && ingredient.testType(stack)
                ? Math.multiplyExact(ingredient.getNeededAmount(stack), multiplier)
                : 0L;
        });
    }

    /**
     * toIntExact throws ArithmeticException when the chosen amount exceeds the int range.
     */
    private static ItemStack item(GenericStack stack) {
        return ((AEItemKey) stack.what()).toStack(Math.toIntExact(stack.amount()));
    }

    private static FluidStack fluid(GenericStack stack) {
        return ((AEFluidKey) stack.what()).toStack(Math.toIntExact(stack.amount()));
    }

    private static ChemicalStack chemical(GenericStack stack) {
        return FactoryChemicalKeys.stack(stack.what(), stack.amount());
    }

    /**
     * Empty stacks and values of any other type are skipped. Repeated keys are summed with
     * addExact, so two stacks of the same item of 2 and 3 give 5. A chemical with no AE key makes
     * the whole result null, which no expected map equals.
     */
    private static Map<AEKey, Long> amounts(Object... values) {
        Map<AEKey, Long> result = new LinkedHashMap<>();
        for (Object value : values) {
            AEKey key;
            long amount;
            if (value instanceof ItemStack item && !item.isEmpty()) {
                key = AEItemKey.of(item);
                amount = item.getCount();
            } else if (value instanceof FluidStack fluid && !fluid.isEmpty()) {
                key = AEFluidKey.of(fluid);
                amount = fluid.getAmount();
            } else if (value instanceof ChemicalStack chemical && !chemical.isEmpty()) {
                key = FactoryChemicalKeys.key(chemical);
                amount = chemical.getAmount();
                if (key == null) {
                    return null;
                }
            } else {
                continue;
            }
            result.merge(key, amount, Math::addExact);
        }
        return result;
    }

    /**
     * Wraps the output function to note the id of the first produced key on each non-empty
     * evaluation; since assign returns right after the evaluation that matched, a non-empty match
     * leaves its own primary product in the array.
     */
    private static FactoryRecipes.Match plan(String id, Map<AEKey, Long> inputs, Map<AEKey, Long> expected,
                                      List<Need> needs, Function<List<GenericStack>, Map<AEKey, Long>> output) {
        ResourceLocation[] primary = new ResourceLocation[1];
        Function<List<GenericStack>, Map<AEKey, Long>> track = materials -> {
            Map<AEKey, Long> produced = output.apply(materials);
            if (produced != null && !produced.isEmpty()) {
                primary[0] = produced.keySet().iterator().next().getId();
            }
            return produced;
        };
        // The search works on a copy of inputs, so the caller's map is never changed.
        if (assign(0, needs, new LinkedHashMap<>(inputs), new ArrayList<>(), track, expected)) {
            return new FactoryRecipes.Match(id, Map.copyOf(inputs), Map.copyOf(expected), Map.of(), -1, primary[0]);
        }
        return null;
    }

    /**
     * Depth-first search over needs: each need takes exactly one key with enough remaining. For
     * example, with inputs {ore:1, gas:200} and needs [1 ore, 200 gas], need 0 takes ore (gas
     * needs 0 there), need 1 takes gas, and both remainders reach 0 before the outputs are
     * compared.
     */
    private static boolean assign(int index, List<Need> needs, Map<AEKey, Long> remaining,
                                  List<GenericStack> selected, Function<List<GenericStack>, Map<AEKey, Long>> output,
                                  Map<AEKey, Long> expected) {
        if (index == needs.size()) {
            // Leftover input means the inputs are not consumed exactly, so the assignment fails
            // even if the outputs would match.
            if (remaining.values().stream().anyMatch(amount -> amount != 0)) {
                return false;
            }
            return expected.equals(output.apply(selected));
        }
        for (AEKey key : remaining.keySet()) {
            long available = remaining.get(key);
            // Keys already used up are skipped, so one key can serve several needs only while its
            // amount lasts.
            if (available <= 0) {
                continue;
            }
            long needed = needs.get(index).amount().applyAsLong(key);
            if (needed <= 0 || needed > available) {
                continue;
            }
            // Putting a new value on an existing key is not a structural change, so the keySet
            // loop can go on; the amount and selection are restored before the next key is tried.
            remaining.put(key, available - needed);
            selected.add(new GenericStack(key, needed));
            boolean matched = assign(index + 1, needs, remaining, selected, output, expected);
            selected.removeLast();
            remaining.put(key, available);
            if (matched) {
                return true;
            }
        }
        // No remaining key can fill this need, so the caller moves on to its next candidate.
        return false;
    }

}
