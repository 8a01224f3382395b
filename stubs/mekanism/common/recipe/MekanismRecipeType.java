// Stand-in for Mekanism's MekanismRecipeType: the machine recipe types, registered as mekanism:<name>.
package mekanism.common.recipe;

import java.util.List;

import mekanism.api.recipes.ChemicalChemicalToChemicalRecipe;
import mekanism.api.recipes.ChemicalCrystallizerRecipe;
import mekanism.api.recipes.ChemicalDissolutionRecipe;
import mekanism.api.recipes.ChemicalToChemicalRecipe;
import mekanism.api.recipes.ElectrolysisRecipe;
import mekanism.api.recipes.FluidChemicalToChemicalRecipe;
import mekanism.api.recipes.FluidToFluidRecipe;
import mekanism.api.recipes.ItemStackChemicalToItemStackRecipe;
import mekanism.api.recipes.ItemStackToChemicalRecipe;
import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.MekanismRecipe;
import mekanism.api.recipes.NucleosynthesizingRecipe;
import mekanism.api.recipes.PressurizedReactionRecipe;
import mekanism.api.recipes.RotaryRecipe;
import mekanism.api.recipes.SawmillRecipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class MekanismRecipeType<I extends RecipeInput, R extends MekanismRecipe<I>, C>
        implements RecipeType<R>, IMekanismRecipeTypeProvider<I, R, C> {
    public static final MekanismRecipeType<RecipeInput, ItemStackToItemStackRecipe, Void> CRUSHING = create("crushing");
    public static final MekanismRecipeType<RecipeInput, ItemStackToItemStackRecipe, Void> ENRICHING = create("enriching");
    public static final MekanismRecipeType<RecipeInput, ItemStackToItemStackRecipe, Void> SMELTING = create("smelting");
    public static final MekanismRecipeType<RecipeInput, ItemStackToChemicalRecipe, Void> OXIDIZING = create("oxidizing");
    public static final MekanismRecipeType<RecipeInput, ChemicalCrystallizerRecipe, Void> CRYSTALLIZING = create("crystallizing");
    public static final MekanismRecipeType<RecipeInput, SawmillRecipe, Void> SAWING = create("sawing");
    public static final MekanismRecipeType<RecipeInput, ItemStackChemicalToItemStackRecipe, Void> PURIFYING = create("purifying");
    public static final MekanismRecipeType<RecipeInput, ItemStackChemicalToItemStackRecipe, Void> INJECTING = create("injecting");
    public static final MekanismRecipeType<RecipeInput, ItemStackChemicalToItemStackRecipe, Void> METALLURGIC_INFUSING = create("metallurgic_infusing");
    public static final MekanismRecipeType<RecipeInput, ItemStackChemicalToItemStackRecipe, Void> COMPRESSING = create("compressing");
    public static final MekanismRecipeType<RecipeInput, ChemicalChemicalToChemicalRecipe, Void> CHEMICAL_INFUSING = create("chemical_infusing");
    public static final MekanismRecipeType<RecipeInput, ElectrolysisRecipe, Void> SEPARATING = create("separating");
    public static final MekanismRecipeType<RecipeInput, ChemicalDissolutionRecipe, Void> DISSOLUTION = create("dissolution");
    public static final MekanismRecipeType<RecipeInput, FluidChemicalToChemicalRecipe, Void> WASHING = create("washing");
    public static final MekanismRecipeType<RecipeInput, PressurizedReactionRecipe, Void> REACTION = create("reaction");
    public static final MekanismRecipeType<RecipeInput, RotaryRecipe, Void> ROTARY = create("rotary");
    public static final MekanismRecipeType<RecipeInput, FluidToFluidRecipe, Void> EVAPORATING = create("evaporating");
    public static final MekanismRecipeType<RecipeInput, NucleosynthesizingRecipe, Void> NUCLEOSYNTHESIZING = create("nucleosynthesizing");
    public static final MekanismRecipeType<RecipeInput, ChemicalToChemicalRecipe, Void> ACTIVATING = create("activating");
    public static final MekanismRecipeType<RecipeInput, ChemicalToChemicalRecipe, Void> CENTRIFUGING = create("centrifuging");

    private final ResourceLocation id;

    private MekanismRecipeType(ResourceLocation id) {
        this.id = id;
    }

    private static <I extends RecipeInput, R extends MekanismRecipe<I>> MekanismRecipeType<I, R, Void> create(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mekanism", name);
        return Registry.register(BuiltInRegistries.RECIPE_TYPE, id, new MekanismRecipeType<>(id));
    }

    @Override
    public MekanismRecipeType<I, R, C> getRecipeType() {
        return this;
    }

    /** The level's recipes of this type, as its RecipeManager holds them. */
    public List<RecipeHolder<R>> getRecipes(Level level) {
        // A null level gives an empty list here, unlike Mekanism, which falls back to the running
        // server's or client's level; the list is also neither cached nor stripped of incomplete
        // recipes as Mekanism does.
        return level == null ? List.of() : level.getRecipeManager().getAllRecipesFor(this);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
