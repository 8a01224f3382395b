/*
 * Resolves what a brewing job produces from a bottle and an ingredient, combining vanilla
 * PotionBrewing mixes with custom machine rules from MachineProcessingRecipes. find answers a
 * single lookup by trying custom rules first, then a vanilla mix the catalog allows. all builds
 * every entry for a level and caches it per Level until the catalog instance changes or invalidate
 * clears it. Vanilla-derived entries get generated ids and catalog energy, and an id the catalog
 * does not allow drops the entry.
 */
package com.zendetor.brewing;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.MachineProcessingRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public final class BrewingRecipes {
    /**
     * energy is the AE cost of one brew; the shorter constructor defaults it to 0 for filling and
     * BrewingProcessor.COST otherwise.
     */
    public record Entry(ResourceLocation id, ItemStack input, ItemStack ingredient, ItemStack output, boolean free, double energy) {
        public Entry(ResourceLocation id, ItemStack input, ItemStack ingredient, ItemStack output, boolean free) {
            this(id, input, ingredient, output, free, free ? 0.0D : BrewingProcessor.COST);
        }
    }

    private record Snapshot(MachineProcessingRecipes.Catalog rules, List<Entry> entries) {}
    /**
     * Weak keys let an unloaded Level drop out of the cache; every access synchronizes on the map
     * itself.
     */
    private static final Map<Level, Snapshot> CACHE = new WeakHashMap<>();

    public static boolean bottle(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof PotionItem || stack.is(Items.GLASS_BOTTLE));
    }

    /**
     * Slots 0 to 2 take any potion or glass bottle, slot 3 a vanilla ingredient that is not a
     * bottle, and any other index nothing.
     */
    public static boolean accepts(PotionBrewing brewing, int slot, ItemStack stack) {
        return slot >= 0 && slot < 3 ? bottle(stack)
                : slot == 3 && !stack.isEmpty() && !bottle(stack) && brewing.isIngredient(stack);
    }

    public static ItemStack water() {
        return PotionContents.createItemStack(Items.POTION, Potions.WATER);
    }

    /**
     * Slot 3 also admits the second input of any two-input custom brewing rule.
     */
    public static boolean accepts(Level level, int slot, ItemStack stack) {
        if (accepts(level.potionBrewing(), slot, stack)) {
            return true;
        }
        if (slot != 3 || stack.isEmpty() || bottle(stack)) {
            return false;
        }
        var key = AEItemKey.of(stack);
        return MachineProcessingRecipes.forMachine(level, "brewing").additions().stream()
                .anyMatch(holder -> holder.value().inputs().size() == 2
                        && holder.value().inputs().get(1).what().equals(key));
    }

    /**
     * Vanilla-only result for one bottle: an empty glass bottle with no ingredient gives water;
     * otherwise a single valid ingredient must mix into exactly one potion item.
     */
    public static ItemStack result(PotionBrewing brewing, ItemStack input, ItemStack ingredient) {
        if (!bottle(input) || input.getCount() != 1) {
            return ItemStack.EMPTY;
        }
        if (input.is(Items.GLASS_BOTTLE)) {
            return ingredient.isEmpty() ? water() : ItemStack.EMPTY;
        }
        if (!accepts(brewing, 3, ingredient) || ingredient.getCount() != 1 || !brewing.hasMix(input, ingredient)) {
            return ItemStack.EMPTY;
        }
        // Copies are passed so mix cannot alter the caller's stacks.
        var result = brewing.mix(ingredient.copy(), input.copy());
        return result.isEmpty() || result.getCount() != 1 || !(result.getItem() instanceof PotionItem)
                ? ItemStack.EMPTY
                : result.copy();
    }

    public static List<Entry> all(Level level) {
        if (level == null) {
            return List.of();
        }
        synchronized (CACHE) {
            var rules = MachineProcessingRecipes.forMachine(level, "brewing");
            var cached = CACHE.get(level);
            // The catalog is compared by identity, so any new catalog instance rebuilds the list.
            if (cached == null || cached.rules() != rules) {
                cached = new Snapshot(rules, collect(level, rules));
                CACHE.put(level, cached);
            }
            return cached.entries();
        }
    }

    public static Entry find(Level level, ItemStack input, ItemStack ingredient) {
        var rules = MachineProcessingRecipes.forMachine(level, "brewing");
        // An empty ingredient passes, which lets filling and one-input custom rules match.
        if (!bottle(input) || input.getCount() != 1 || ingredient.getCount() > 1) {
            return null;
        }
        // Custom rules win over vanilla, and matching is exact, counts and components included.
        for (var holder : rules.additions()) {
            var entry = custom(holder, level);
            if (ItemStack.matches(input, entry.input()) && ItemStack.matches(ingredient, entry.ingredient())) {
                return entry;
            }
        }
        var output = result(level.potionBrewing(), input, ingredient);
        if (output.isEmpty()) {
            return null;
        }
        if (input.is(Items.GLASS_BOTTLE)) {
            return nativeEntry(rules, id("fill_water"), input, ingredient, output, true);
        }

        var contents = input.get(DataComponents.POTION_CONTENTS);
        // A potion without a registry key falls back to the fixed unregistered_mix id.
        var potion = contents == null ? null : contents.potion().flatMap(Holder::unwrapKey).orElse(null);
        var path = potion == null ? id("unregistered_mix")
                : potionId(input, ingredient, potion.location());
        return nativeEntry(rules, path, input, ingredient, output, false);
    }

    private static Entry custom(RecipeHolder<MachineProcessingRecipe> holder, Level level) {
        var rule = holder.value();
        var input = MachineProcessingRecipe.item(rule.inputs().getFirst());
        var ingredient = rule.inputs().size() == 2
                ? MachineProcessingRecipe.item(rule.inputs().get(1))
                : ItemStack.EMPTY;
        // Only a glass bottle with no second input counts as filling, which makes the job free.
        var filling = input.is(Items.GLASS_BOTTLE) && ingredient.isEmpty();
        // A negative rule energy means no explicit cost, so the default applies.
        return new Entry(holder.id(), input, ingredient, rule.getResultItem(level.registryAccess()), filling,
                rule.energy() < 0.0D ? (filling ? 0D : BrewingProcessor.COST) : rule.energy());
    }

    /**
     * A potion bottle of minecraft:awkward with minecraft:sugar gives path
     * brewing/potion/minecraft/awkward/minecraft/sugar: the input item contributes only its path,
     * potion and ingredient their full keys with colons turned to slashes.
     */
    private static ResourceLocation potionId(ItemStack input, ItemStack ingredient, ResourceLocation potion) {
        return id(BuiltInRegistries.ITEM.getKey(input.getItem()).getPath() + "/"
                + potion.toString().replace(':', '/') + "/"
                + BuiltInRegistries.ITEM.getKey(ingredient.getItem()).toString().replace(':', '/'));
    }

    private static Entry nativeEntry(MachineProcessingRecipes.Catalog rules, ResourceLocation id, ItemStack input,
            ItemStack ingredient, ItemStack output, boolean filling) {
        // Null when the catalog disallows this id; otherwise the catalog may override the default
        // energy.
        return rules.allows(id)
                ? new Entry(id, input, ingredient, output, filling,
                        rules.energy(id, filling ? 0D : BrewingProcessor.COST))
                : null;
    }

    private static List<Entry> collect(Level level, MachineProcessingRecipes.Catalog rules) {
        var brewing = level.potionBrewing();
        // Candidate ingredients are the items enabled in this level's feature set that vanilla
        // brewing accepts in slot 3.
        var ingredients = BuiltInRegistries.ITEM.stream()
                .filter(item -> item.isEnabled(level.enabledFeatures()))
                .map(ItemStack::new)
                .filter(stack -> accepts(brewing, 3, stack))
                .toList();
        List<Entry> entries = new ArrayList<>();
        rules.additions().forEach(holder -> entries.add(custom(holder, level)));
        var fill = nativeEntry(rules, id("fill_water"), new ItemStack(Items.GLASS_BOTTLE), ItemStack.EMPTY, water(), true);
        if (fill != null) {
            entries.add(fill);
        }
        var registry = level.registryAccess().registryOrThrow(Registries.POTION);
        // Every registered potion in each of three bottle forms is tried against every candidate,
        // so work grows as potions times three times ingredients.
        for (var potion : registry.holders().toList()) {
            for (var container : List.of(Items.POTION, Items.SPLASH_POTION, Items.LINGERING_POTION)) {
                var input = PotionContents.createItemStack(container, potion);
                for (var ingredient : ingredients) {
                    var output = result(brewing, input, ingredient);
                    if (!output.isEmpty()) {
                        var entry = nativeEntry(rules, potionId(input, ingredient, potion.key().location()),
                                input.copy(), ingredient.copy(), output, false);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                }
            }
        }
        // The cached list is immutable, so callers cannot change the shared copy.
        return List.copyOf(entries);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "brewing/" + path);
    }

    /**
     * Forces all to rebuild on its next call for every level.
     */
    public static void invalidate() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    private BrewingRecipes() {}
}
