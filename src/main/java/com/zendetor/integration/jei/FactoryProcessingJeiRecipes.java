/*
 * Builds the recipe list for the Factory's JEI category from five sources: the factory catalogue's
 * custom recipes, reactor recipes, Mekanism recipe types, nutritional liquifier results and one
 * built-in sodium heating entry. The last four depend on which machines the structure definition
 * contains or its available upgrades add. Every source is turned into FactoryProcessingJeiRecipe
 * values whose cells hold copied, non-empty item, fluid or chemical stacks as alternatives. An
 * entry is kept only when fits() accepts it, and the finished list drops entries whose first
 * output names a product the catalogue does not allow. display can also be called on its own to
 * convert a single Mekanism recipe.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.GenericStack;

import com.zendetor.factory.FactoryStructure;
import com.zendetor.integration.FactoryChemicalKeys;
import com.zendetor.integration.MekanismFactoryRecipes;
import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;
import com.zendetor.reactor.ReactorRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ChemicalChemicalToChemicalRecipe;
import mekanism.api.recipes.ChemicalCrystallizerRecipe;
import mekanism.api.recipes.ChemicalToChemicalRecipe;
import mekanism.api.recipes.ElectrolysisRecipe;
import mekanism.api.recipes.FluidChemicalToChemicalRecipe;
import mekanism.api.recipes.FluidToFluidRecipe;
import mekanism.api.recipes.ItemStackChemicalToObjectRecipe;
import mekanism.api.recipes.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ItemStackToFluidOptionalItemRecipe;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.PressurizedReactionRecipe;
import mekanism.api.recipes.RotaryRecipe;
import mekanism.api.recipes.SawmillRecipe;
import mekanism.api.recipes.basic.BasicItemStackToFluidOptionalItemRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import mekanism.common.recipe.IMekanismRecipeTypeProvider;
import mekanism.common.tile.machine.TileEntityNutritionalLiquifier;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Holds only static members; the private constructor blocks instantiation.
 */
public final class FactoryProcessingJeiRecipes {

    private FactoryProcessingJeiRecipes() {
    }

    public static List<FactoryProcessingJeiRecipe> get(Level level) {
        // Every recipe lookup below needs a level, so without one there is nothing to show.
        if (level == null) {
            return List.of();
        }

        // Machine ids present in the structure, extended by the machines of available upgrades;
        // this set decides which reactor recipes, Mekanism recipe types and the liquifier pass are
        // included.
        Set<ResourceLocation> machines = FactoryStructure.definition().cells().stream()
                .map(FactoryStructure.Cell::block)
                .collect(Collectors.toSet());
        for (FactoryStructure.Upgrade upgrade : FactoryStructure.Upgrade.values()) {
            if (FactoryStructure.definition().upgradeAvailable(upgrade)) {
                machines.add(upgrade.machine);
            }
        }

        List<FactoryProcessingJeiRecipe> result = new ArrayList<>();
        // The "factory" catalogue supplies the custom additions and also the allowsPrimary check
        // used for sodium heating and for the final filter.
        MachineProcessingRecipes.Catalog catalog = MachineProcessingRecipes.forMachine(level, "factory");
        for (RecipeHolder<MachineProcessingRecipe> holder : catalog.additions()) {
            MachineProcessingRecipe recipe = holder.value();
            // Custom recipes that MekanismFactoryRecipes reports as unavailable are left out
            // entirely.
            if (!MekanismFactoryRecipes.customAvailable(recipe)) {
                continue;
            }
            // Each GenericStack input or output becomes its own one-alternative cell, and the
            // recipe's energy value is passed through unchanged.
            FactoryProcessingJeiRecipe display = new FactoryProcessingJeiRecipe(
                    holder.id(),
                    recipe.inputs().stream().map(FactoryProcessingJeiRecipes::customCell).toList(),
                    recipe.outputs().stream().map(FactoryProcessingJeiRecipes::customCell).toList(),
                    recipe.energy());
            if (display.fits()) {
                result.add(display);
            }
        }

        // Reactor recipes are limited to the collected machine set; each input and output gets a
        // separate single-stack cell, and energy comes from energyAE.
        for (var reactor : MekanismFactoryRecipes.reactorRecipes(machines)) {
            FactoryProcessingJeiRecipe display = new FactoryProcessingJeiRecipe(
                    reactor.id(),
                    reactor.inputs().stream().map(input -> cell(List.of(input))).toList(),
                    reactor.outputs().stream().map(output -> cell(List.of(output))).toList(),
                    reactor.energyAE());
            if (display.fits()) {
                result.add(display);
            }
        }

        // Every recipe of each enabled Mekanism type goes through display, which can yield zero,
        // one or two entries per recipe (two for a rotary recipe that works both ways).
        for (IMekanismRecipeTypeProvider<?, ?, ?> type : MekanismFactoryRecipes.recipeTypes(machines)) {
            for (RecipeHolder<? extends MekanismRecipe<?>> holder : type.getRecipeType().getRecipes(level)) {
                result.addAll(display(holder.id(), holder.value()));
            }
        }

        // The liquifier has no stored recipe list, so one is derived by asking the tile for each
        // registered item; items for which it returns null contribute nothing.
        if (machines.contains(ResourceLocation.parse("mekanism:nutritional_liquifier"))) {
            for (Item item : BuiltInRegistries.ITEM) {
                BasicItemStackToFluidOptionalItemRecipe recipe = TileEntityNutritionalLiquifier.getRecipe(new ItemStack(item));
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
                ResourceLocation id = MekanismFactoryRecipes.nutritionalId(itemId);
                if (recipe != null) {
                    result.addAll(display(id, recipe));
                }
            }
        }

        // Sodium heating is a synthetic entry with the same amount in and out, added only when the
        // catalogue allows superheated sodium and both chemicals are registered.
        DefaultedRegistry<Chemical> registry = MekanismAPI.CHEMICAL_REGISTRY;
        // Both containsKey checks come first because get on a defaulted registry would return the
        // default entry instead of failing for a missing id.
        if (catalog.allowsPrimary(MekanismFactoryRecipes.SUPERHEATED_SODIUM)
                && registry.containsKey(MekanismFactoryRecipes.SODIUM)
                && registry.containsKey(MekanismFactoryRecipes.SUPERHEATED_SODIUM)) {
            add(result, MekanismFactoryRecipes.SODIUM_HEATING,
                    List.of(cell(List.of(new ChemicalStack(
                            registry.wrapAsHolder(registry.get(MekanismFactoryRecipes.SODIUM)), MekanismFactoryRecipes.SODIUM_AMOUNT)))),
                    List.of(cell(List.of(new ChemicalStack(
                            registry.wrapAsHolder(registry.get(MekanismFactoryRecipes.SUPERHEATED_SODIUM)), MekanismFactoryRecipes.SODIUM_AMOUNT)))));
        }

        // Keep a recipe only when every alternative of its first output is allowed by the catalogue.
        return result.stream().filter(entry -> entry.outputs().isEmpty()
                || entry.outputs().getFirst().alternatives().stream()
                        .noneMatch(output -> !catalog.allowsPrimary(productId(output)))).toList();
    }

    /**
     * Returns the registry id of the stack's product, or null for empty or unsupported stacks.
     */
    private static ResourceLocation productId(Object stack) {
        if (stack instanceof ItemStack item && !item.isEmpty()) {
            return BuiltInRegistries.ITEM.getKey(item.getItem());
        }
        if (stack instanceof FluidStack fluid && !fluid.isEmpty()) {
            return BuiltInRegistries.FLUID.getKey(fluid.getFluid());
        }
        if (stack instanceof ChemicalStack chemical && !chemical.isEmpty()) {
            return MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical.getChemical());
        }
        return null;
    }

    /**
     * ReactorRecipes.stack is tried first and FactoryChemicalKeys.stack only when it returns null;
     * because the result goes through cell, a null or empty stack leaves the cell with no
     * alternatives.
     */
    private static FactoryProcessingJeiRecipe.Cell customCell(GenericStack entry) {
        Object stack = ReactorRecipes.stack(entry.what(), entry.amount());
        return cell(List.of(stack != null ? stack : FactoryChemicalKeys.stack(entry.what(), entry.amount())));
    }

    /**
     * Picks the first matching recipe class in the instanceof chain and maps each input ingredient
     * to an input cell and each output definition to an output cell. Incomplete recipes and
     * unsupported types give an empty list.
     */
    public static List<FactoryProcessingJeiRecipe> display(ResourceLocation id, MekanismRecipe<?> recipe) {
        List<FactoryProcessingJeiRecipe> result = new ArrayList<>();
        if (recipe.isIncomplete()) {
            // Incomplete recipes cannot be shown with concrete slots, so they are skipped.
            return result;
        }

        if (recipe instanceof ItemStackToItemStackRecipe itemToItem) {
            add(result, id,
                    List.of(cell(itemToItem.getInput().getRepresentations())),
                    List.of(cell(itemToItem.getOutputDefinition())));
        } else if (recipe instanceof ItemStackToChemicalRecipe itemToChemical) {
            add(result, id,
                    List.of(cell(itemToChemical.getInput().getRepresentations())),
                    List.of(cell(itemToChemical.getOutputDefinition())));
        } else if (recipe instanceof ChemicalCrystallizerRecipe crystallizer) {
            // A multiplier of 1 keeps chemical amounts exactly as the ingredient represents them.
            add(result, id,
                    List.of(chemical(crystallizer.getInput(), 1L)),
                    List.of(cell(crystallizer.getOutputDefinition())));
        } else if (recipe instanceof SawmillRecipe sawmill) {
            // For each input alternative, the largest possible secondary output is computed, so
            // secondary alternatives line up with the input ones; empty secondaries are dropped by
            // cell, and add removes the cell if nothing remains.
            List<ItemStack> secondary = sawmill.getInput().getRepresentations().stream()
                    .map(stack -> sawmill.getOutput(stack).getMaxSecondaryOutput())
                    .toList();
            add(result, id,
                    List.of(cell(sawmill.getInput().getRepresentations())),
                    List.of(cell(sawmill.getMainOutputDefinition()), cell(secondary)));
        } else if (recipe instanceof ItemStackChemicalToObjectRecipe<?> itemChemicalToObject) {
            // The chemical amount is scaled by the usage multiplier, so a 10-unit representation
            // with a multiplier of 3 is shown as 30.
            add(result, id,
                    List.of(cell(itemChemicalToObject.getItemInput().getRepresentations()),
                            chemical(itemChemicalToObject.getChemicalInput(),
                                    MekanismFactoryRecipes.chemicalUsageMultiplier(itemChemicalToObject))),
                    List.of(cell(itemChemicalToObject.getOutputDefinition())));
        } else if (recipe instanceof ChemicalToChemicalRecipe chemicalToChemical) {
            add(result, id,
                    List.of(chemical(chemicalToChemical.getInput(), 1L)),
                    List.of(cell(chemicalToChemical.getOutputDefinition())));
        } else if (recipe instanceof ChemicalChemicalToChemicalRecipe chemicalChemicalToChemical) {
            add(result, id,
                    List.of(chemical(chemicalChemicalToChemical.getLeftInput(), 1L),
                            chemical(chemicalChemicalToChemical.getRightInput(), 1L)),
                    List.of(cell(chemicalChemicalToChemical.getOutputDefinition())));
        } else if (recipe instanceof ElectrolysisRecipe electrolysis) {
            // Each output definition holds a left and right chemical; splitting them into two
            // cells keeps alternative i of both cells from the same definition.
            add(result, id,
                    List.of(cell(electrolysis.getInput().getRepresentations())),
                    List.of(
                            cell(electrolysis.getOutputDefinition().stream()
                                    .map(ElectrolysisRecipe.ElectrolysisRecipeOutput::left).toList()),
                            cell(electrolysis.getOutputDefinition().stream()
                                    .map(ElectrolysisRecipe.ElectrolysisRecipeOutput::right).toList())));
        } else if (recipe instanceof FluidChemicalToChemicalRecipe fluidChemicalToChemical) {
            add(result, id,
                    List.of(cell(fluidChemicalToChemical.getFluidInput().getRepresentations()),
                            chemical(fluidChemicalToChemical.getChemicalInput(), 1L)),
                    List.of(cell(fluidChemicalToChemical.getOutputDefinition())));
        } else if (recipe instanceof FluidToFluidRecipe fluidToFluid) {
            add(result, id,
                    List.of(cell(fluidToFluid.getInput().getRepresentations())),
                    List.of(cell(fluidToFluid.getOutputDefinition())));
        } else if (recipe instanceof PressurizedReactionRecipe pressurizedReaction) {
            // Three input cells are built, for solid, fluid and chemical; the item output may be
            // empty and then drops out of its cell.
            add(result, id,
                    List.of(cell(pressurizedReaction.getInputSolid().getRepresentations()),
                            cell(pressurizedReaction.getInputFluid().getRepresentations()),
                            chemical(pressurizedReaction.getInputChemical(), 1L)),
                    List.of(
                            cell(pressurizedReaction.getOutputDefinition().stream()
                                    .map(PressurizedReactionRecipe.PressurizedReactionRecipeOutput::item).toList()),
                            cell(pressurizedReaction.getOutputDefinition().stream()
                                    .map(PressurizedReactionRecipe.PressurizedReactionRecipeOutput::chemical).toList())));
        } else if (recipe instanceof RotaryRecipe rotary) {
            // Each direction of a rotary recipe is its own entry, and the id suffixes keep the two
            // entries' ids distinct.
            if (rotary.hasChemicalToFluid()) {
                add(result, id.withSuffix("/to_fluid"),
                        List.of(chemical(rotary.getChemicalInput(), 1L)),
                        List.of(cell(rotary.getFluidOutputDefinition())));
            }
            if (rotary.hasFluidToChemical()) {
                add(result, id.withSuffix("/to_chemical"),
                        List.of(cell(rotary.getFluidInput().getRepresentations())),
                        List.of(cell(rotary.getChemicalOutputDefinition())));
            }
        } else if (recipe instanceof ItemStackToFluidOptionalItemRecipe fluidOptionalItem) {
            // When the optional item is empty for every alternative, its cell ends up empty and
            // add removes it.
            add(result, id,
                    List.of(cell(fluidOptionalItem.getInput().getRepresentations())),
                    List.of(
                            cell(fluidOptionalItem.getOutputDefinition().stream()
                                    .map(ItemStackToFluidOptionalItemRecipe.FluidOptionalItemOutput::fluid).toList()),
                            cell(fluidOptionalItem.getOutputDefinition().stream()
                                    .map(ItemStackToFluidOptionalItemRecipe.FluidOptionalItemOutput::optionalItem).toList())));
        }
        return result;
    }

    /**
     * Each represented stack is copied with its amount times the multiplier; Math.multiplyExact
     * throws ArithmeticException on long overflow instead of wrapping.
     */
    private static FactoryProcessingJeiRecipe.Cell chemical(ChemicalStackIngredient ingredient, long multiplier) {
        return cell(ingredient.getRepresentations().stream()
                .map(stack -> stack.copyWithAmount(Math.multiplyExact(stack.getAmount(), multiplier)))
                .toList());
    }

    /**
     * Copies each stack so that displays never hold the recipe's own instances. Null, empty or
     * unsupported values are skipped, so the resulting cell can have no alternatives.
     */
    private static FactoryProcessingJeiRecipe.Cell cell(List<?> values) {
        List<Object> copies = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof ItemStack itemStack && !itemStack.isEmpty()) {
                copies.add(itemStack.copy());
            } else if (value instanceof FluidStack fluidStack && !fluidStack.isEmpty()) {
                copies.add(fluidStack.copy());
            } else if (value instanceof ChemicalStack chemicalStack && !chemicalStack.isEmpty()) {
                copies.add(chemicalStack.copy());
            }
        }
        return new FactoryProcessingJeiRecipe.Cell(copies);
    }

    /**
     * Output cells with no alternatives are removed before the fits() check, while input cells are
     * kept as given.
     */
    private static void add(List<FactoryProcessingJeiRecipe> result, ResourceLocation id,
            List<FactoryProcessingJeiRecipe.Cell> inputs, List<FactoryProcessingJeiRecipe.Cell> outputs) {
        FactoryProcessingJeiRecipe display = new FactoryProcessingJeiRecipe(
                id, inputs, outputs.stream().filter(cell -> !cell.alternatives().isEmpty()).toList());
        if (display.fits()) {
            result.add(display);
        }
    }
}
