/*
 * Checks the adaptive machines' recipe rules. FakeQuotaData keeps per-tier, per-recipe counts that
 * survive a save and load. NativeRecipes.all lists a machine kind's recipes. AdaptiveRecipeMatches
 * narrows them to candidates for the current slots and then matches one recipe.
 * NativeRecipes.allocate splits needs across slots. Recipe ids beginning with the fake prefix are
 * read from the loaded level; the etcher and assembler recipes are added to the server's recipe
 * manager by the test.
 */
package com.zendetor.adaptive;

import com.glodblock.github.extendedae.recipe.CrystalAssemblerRecipe;
import com.glodblock.github.glodium.recipe.stack.IngredientStack;
import com.zendetor.TestWorld;

import io.github.lounode.ae2cs.common.recipe.CircuitEtcherRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdaptiveRulesTest {
    private static final ResourceLocation CLAY = ResourceLocation.parse("ae2mm:fake/clay_from_1");

    /**
     * The ids are kept in list order, so the tests can compare positions as well as membership.
     */
    private static List<ResourceLocation> ids(List<NativeRecipes.Entry> entries) {
        return entries.stream().map(NativeRecipes.Entry::id).toList();
    }

    private static NativeRecipes.Entry entry(List<NativeRecipes.Entry> entries, ResourceLocation id) {
        // orElseThrow fails the test if the id is absent from the list.
        return entries.stream().filter(recipe -> recipe.id().equals(id)).findFirst().orElseThrow();
    }

    @Test
    void quotaReservesAllOrNothingReleasesPastZeroAndLoadsOnlyPositiveCounts() {
        var lookup = TestWorld.host().server().registryAccess();
        var quota = new FakeQuotaData();
        // The flawed tier's count for clay is 1024. A request for 1025 is refused whole, 1000 is
        // granted leaving 24, and 25 is then refused without taking the 24.
        assertFalse(quota.reserve(FakeTier.FLAWED, CLAY, 1025));
        assertTrue(quota.reserve(FakeTier.FLAWED, CLAY, 1000));
        assertFalse(quota.reserve(FakeTier.FLAWED, CLAY, 25));
        assertEquals(24, quota.remaining(FakeTier.FLAWED, CLAY));
        // The real tier grants even Integer.MAX_VALUE and still reports Integer.MAX_VALUE
        // remaining.
        assertTrue(quota.reserve(FakeTier.REAL, CLAY, Integer.MAX_VALUE));
        assertEquals(Integer.MAX_VALUE, quota.remaining(FakeTier.REAL, CLAY));
        var saved = quota.save(new CompoundTag(), lookup);
        // A negative count is written straight into the saved tag under the perfect key. On load
        // it is ignored, so the perfect tier reports its full 8192.
        saved.getCompound("Counts").putInt(FakeQuotaData.key(FakeTier.PERFECT, CLAY), -3);
        var loaded = FakeQuotaData.load(saved, lookup);
        assertEquals(24, loaded.remaining(FakeTier.FLAWED, CLAY));
        assertEquals(8192, loaded.remaining(FakeTier.PERFECT, CLAY));
        // Releasing 5000 onto 24 stops at the tier's 1024 instead of reaching 5024.
        loaded.release(FakeQuotaData.key(FakeTier.FLAWED, CLAY), 5000);
        assertEquals(1024, loaded.remaining(FakeTier.FLAWED, CLAY));
    }

    @Test
    void eachCoreTierRunsItsOwnAndLowerTierFakeRecipesLargestFirst() {
        var level = TestWorld.level();
        var emerald = ResourceLocation.parse("ae2mm:fake/emerald_from_8");
        var egg = ResourceLocation.parse("ae2mm:fake/dragon_egg");
        var flawed = ids(NativeRecipes.all(level, AdaptiveKind.FLAWED_FAKE));
        var perfect = ids(NativeRecipes.all(level, AdaptiveKind.FAKE));
        var real = ids(NativeRecipes.all(level, AdaptiveKind.REAL));
        // Flawed cores see only clay, perfect ones add emerald, and real ones add the dragon egg
        // as well.
        assertTrue(flawed.contains(CLAY) && !flawed.contains(emerald) && !flawed.contains(egg));
        assertTrue(perfect.contains(CLAY) && perfect.contains(emerald) && !perfect.contains(egg));
        assertTrue(real.contains(CLAY) && real.contains(emerald) && real.contains(egg));
        // The recipe made from two comes before the one made from one, as larger recipes come
        // first.
        assertTrue(flawed.indexOf(ResourceLocation.parse("ae2mm:fake/clay_from_2")) < flawed.indexOf(CLAY));
    }

    @Test
    void matchesSeeInputsTheCallerChangedInPlaceAndDropFluidRecipesWithoutFluid() {
        var recipes = NativeRecipes.all(TestWorld.level(), AdaptiveKind.FLAWED_FAKE);
        var clay = entry(recipes, CLAY);
        // The list is mutable and the stacks are live, so growing a stack below changes what the
        // matcher sees.
        var slots = new ArrayList<>(List.of(new ItemStack(Items.DIRT, 4), new ItemStack(Items.SUGAR)));
        var matches = new AdaptiveRecipeMatches();
        var candidates = ids(matches.candidates(recipes, slots, FluidStack.EMPTY, ItemStack.EMPTY));
        assertTrue(candidates.contains(CLAY));
        assertFalse(candidates.contains(ResourceLocation.parse("ae2mm:fake/ice")));
        // With four dirt, matching clay returns null.
        assertNull(matches.match(clay, slots, FluidStack.EMPTY, 1));
        // The first stack is grown in place to eight, and candidates are refreshed before matching
        // again.
        slots.getFirst().grow(4);
        matches.candidates(recipes, slots, FluidStack.EMPTY, ItemStack.EMPTY);
        // match now returns 8 for the first slot and 1 for the second.
        assertArrayEquals(new int[] {8, 1}, matches.match(clay, slots, FluidStack.EMPTY, 1));
        // With water and no items, no flawed recipe is a candidate.
        assertTrue(matches.candidates(recipes, List.of(ItemStack.EMPTY, ItemStack.EMPTY),
                new FluidStack(Fluids.WATER, 1000), ItemStack.EMPTY).isEmpty());
    }

    @Test
    void etcherAndAssemblerReadOnlyTheirOwnRecipesAndAnUnmeetableOneIsSkipped() {
        var level = TestWorld.level();
        var manager = TestWorld.host().server().getRecipeManager();
        var quartz = ResourceLocation.parse("ae2cs:etch/quartz");
        var nothing = ResourceLocation.parse("ae2cs:etch/nothing");
        var brick = ResourceLocation.parse("extendedae:assemble/brick");
        manager.add(new RecipeHolder<>(quartz, new CircuitEtcherRecipe(
                List.of(new SizedIngredient(Ingredient.of(Items.QUARTZ), 2)), new ItemStack(Items.PRISMARINE_SHARD), 500)));
        // Ingredient.of() with no items can never be met, so this etcher recipe must be left out
        // of the list.
        manager.add(new RecipeHolder<>(nothing, new CircuitEtcherRecipe(
                List.of(new SizedIngredient(Ingredient.of(), 1)), new ItemStack(Items.DIAMOND), 500)));
        manager.add(new RecipeHolder<>(brick, new CrystalAssemblerRecipe(List.of(IngredientStack.of(Ingredient.of(Items.SAND), 4)),
                IngredientStack.of(new FluidStack(Fluids.WATER, 1), 250), new ItemStack(Items.BRICK))));
        var etcher = NativeRecipes.all(level, AdaptiveKind.ETCHER);
        var assembler = NativeRecipes.all(level, AdaptiveKind.ASSEMBLER);
        assertTrue(ids(etcher).contains(quartz) && !ids(etcher).contains(nothing) && !ids(etcher).contains(brick));
        assertFalse(ids(assembler).contains(quartz));
        // The etcher entry carries the recipe's 500 energy.
        assertEquals(500, entry(etcher, quartz).energy());
        var sand = List.of(new ItemStack(Items.SAND, 8));
        // Each run needs 4 sand and 250 water, so two runs take 8 sand and 500 water and return
        // {8}; lava in place of water gives null.
        assertArrayEquals(new int[] {8}, entry(assembler, brick).match(sand, new FluidStack(Fluids.WATER, 500), 2));
        assertNull(entry(assembler, brick).match(sand, new FluidStack(Fluids.LAVA, 500), 2));
    }

    @Test
    void allocationReroutesANeedThatCouldUseEitherSlot() {
        // The first need takes dirt or sand, and the second takes only dirt.
        var either = new NativeRecipes.Need(stack -> stack.is(Items.DIRT) || stack.is(Items.SAND), 1);
        var dirtOnly = new NativeRecipes.Need(stack -> stack.is(Items.DIRT), 1);
        var slots = List.of(new ItemStack(Items.DIRT), new ItemStack(Items.SAND));
        // Giving the first need the dirt would starve the second, so the allocation moves it to
        // the sand and takes one item from each slot.
        assertArrayEquals(new int[] {1, 1}, NativeRecipes.allocate(List.of(either, dirtOnly), slots, 1));
        // Two runs need two dirt but only one exists, so the result is null.
        assertNull(NativeRecipes.allocate(List.of(either, dirtOnly), slots, 2));
    }
}
