/*
 * Resolves reconstructor recipes for one input item and builds JEI entries from them. find checks
 * the machine's added processing recipes first, matching the first input's item key, and then the
 * Actually Additions laser recipes that the machine rules allow, with energy converted through
 * those rules. forJei runs every distinct laser input item through the same lookup, so the
 * displays show what the machine really uses. It groups results by recipe id, energy and output,
 * and adds the additions that win their own lookup. playLaser plays the reconstructor sound at a
 * block.
 */
package com.zendetor.reconstructor;

import appeng.api.config.PowerUnit;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import de.ellpeck.actuallyadditions.mod.AASounds;
import de.ellpeck.actuallyadditions.mod.crafting.ActuallyRecipes;
import de.ellpeck.actuallyadditions.mod.crafting.LaserRecipe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

/** Queries Actually Additions laser recipes for the Reconstructor machine. */
public final class ReconstructorRecipes {
    /// Recipe id, single-item result and laser energy in FE.
    public record Match(ResourceLocation id, ItemStack output, int energyFe) {
        /**
         * AE equivalent of energyFe, used by ReconstructorBatch.fit to price a batch.
         */
        public double energyAe() {
            return PowerUnit.FE.convertTo(PowerUnit.AE, energyFe);
        }
    }

    public record Display(ResourceLocation id, Match match, List<ItemStack> inputs) {
    }
    private record DisplayGroup(Match match, List<ItemStack> inputs) {
    }

    private ReconstructorRecipes() {
    }

    /** Resolves the recipe for one item; added machine recipes take precedence over laser recipes. */
    public static Match find(Level level, ItemStack stack) {
        if (level == null || stack.isEmpty()) return null;
        return find(level, stack, loadedRecipes(level));
    }

    private static List<RecipeHolder<LaserRecipe>> loadedRecipes(Level level) {
        return level.getRecipeManager().getAllRecipesFor(ActuallyRecipes.Types.LASER.get());
    }

    private static Match find(Level level, ItemStack stack, List<RecipeHolder<LaserRecipe>> recipes) {
        var rules = MachineProcessingRecipes.forMachine(level, "reconstructor");
        for (RecipeHolder<MachineProcessingRecipe> holder : rules.additions()) {
            MachineProcessingRecipe data = holder.value();
            // Only the first input's item key is compared, ignoring count, and the first matching
            // addition wins.
            if (data.inputs().getFirst().what().equals(AEItemKey.of(stack))) {
                return new Match(holder.id(), data.getResultItem(level.registryAccess()),
                        fee(data.energy() < 0 ? 4000 : data.energy()));
            }
        }
        for (RecipeHolder<LaserRecipe> holder : recipes) {
            if (!rules.allows(holder.id())) continue;
            LaserRecipe recipe = holder.value();
            if (!recipe.matches(stack)) continue;
            // A single-item copy is assembled so the result is per item whatever the stack size.
            ItemStack result = recipe.assemble(new SingleRecipeInput(stack.copyWithCount(1)),
                    level.registryAccess());
            // Empty results and negative laser energies are skipped; the rules may rescale the
            // energy, and it is capped at Integer.MAX_VALUE.
            if (!result.isEmpty() && recipe.getEnergy() >= 0) {
                return new Match(holder.id(),
                        result, (int) Math.min(Integer.MAX_VALUE, rules.fe(holder.id(), recipe.getEnergy())));
            }
        }
        return null;
    }

    private static int fee(double ae) {
        // Capping before the int cast stops large values from wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE, MachineProcessingRecipes.fe(ae));
    }

    /// Builds JEI displays; inputs with the same recipe, energy and output are grouped into one variant.
    public static List<Display> forJei(Level level) {
        if (level == null) return List.of();
        List<RecipeHolder<LaserRecipe>> recipes = loadedRecipes(level);
        LinkedHashMap<ResourceLocation, List<DisplayGroup>> groups = new LinkedHashMap<>();
        // Each distinct item is processed once, even when several recipes list it.
        HashSet<AEItemKey> visited = new HashSet<>();
        for (RecipeHolder<LaserRecipe> holder : recipes) {
            for (ItemStack stack : holder.value().getInput().getItems()) {
                if (stack.isEmpty() || !visited.add(AEItemKey.of(stack))) continue;
                ItemStack sample = stack.copyWithCount(1);
                // The match can be an addition or an earlier laser recipe rather than this holder,
                // so grouping uses match.id().
                Match match = find(level, sample, recipes);
                if (match == null) continue;
                List<DisplayGroup> variants = groups.computeIfAbsent(match.id(),
                        ignored -> new ArrayList<>());
                // Inputs with the same id but a different energy or output form a separate
                // variant.
                DisplayGroup group = variants.stream()
                        .filter(v -> v.match().energyFe() == match.energyFe()
                                && ItemStack.matches(v.match().output(), match.output()))
                        .findFirst().orElse(null);
                if (group == null) {
                    group = new DisplayGroup(match, new ArrayList<>());
                    variants.add(group);
                }
                group.inputs().add(sample);
            }
        }
        ArrayList<Display> displays = new ArrayList<>();
        for (RecipeHolder<MachineProcessingRecipe> holder : MachineProcessingRecipes
                .forMachine(level, "reconstructor").additions()) {
            ItemStack sample = MachineProcessingRecipe.item(holder.value().inputs().getFirst());
            Match match = find(level, sample, recipes);
            // An addition shadowed by an earlier addition with the same input item resolves to
            // that one and is not shown.
            if (match != null && holder.id().equals(match.id())) {
                displays.add(new Display(holder.id(),
                        match, List.of(sample)));
            }
            // Drops laser-pass groups keyed by an addition's id so the addition is not listed
            // twice.
            groups.remove(holder.id());
        }
        groups.forEach((id, groupVariants) -> {
            for (int i = 0; i < groupVariants.size(); i++) {
                DisplayGroup variant = groupVariants.get(i);
                // Later variants get derived ids: variant 1 of a:b becomes
                // ae2mm:reconstructor_variant/a/b/1.
                ResourceLocation displayId = i == 0 ? id : ResourceLocation.fromNamespaceAndPath(
                        "ae2mm",
                        "reconstructor_variant/" + id.getNamespace() + "/" + id.getPath() + "/" + i);
                displays.add(new Display(displayId, variant.match(), List.copyOf(variant.inputs())));
            }
        });
        return List.copyOf(displays);
    }

    public static void playLaser(Level level, BlockPos pos) {
        // The null player means every nearby player hears it, in the blocks category at volume
        // 0.35.
        level.playSound(null, pos, AASounds.RECONSTRUCTOR.get(), SoundSource.BLOCKS, 0.35F, 1.0F);
    }
}
