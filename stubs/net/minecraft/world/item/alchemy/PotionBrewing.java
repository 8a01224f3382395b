// Stand-in for Minecraft's PotionBrewing: the brewing stand's mixes (container changes and potion changes).
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Holds only the mixes it is built with: the host gives the level the vanilla mixes (water +
 * nether wart -> awkward, ...) through the Builder, like the game's data.
 */
public final class PotionBrewing {
    public static final PotionBrewing EMPTY = new Builder().build();

    private final List<Item> containers;
    private final List<Mix<Item>> containerMixes;
    private final List<Mix<Potion>> potionMixes;

    private PotionBrewing(List<Item> containers, List<Mix<Item>> containerMixes, List<Mix<Potion>> potionMixes) {
        this.containers = List.copyOf(containers);
        this.containerMixes = List.copyOf(containerMixes);
        this.potionMixes = List.copyOf(potionMixes);
    }

    public boolean isIngredient(ItemStack stack) {
        return isContainerIngredient(stack) || isPotionIngredient(stack);
    }

    public boolean isContainer(ItemStack stack) {
        return containers.contains(stack.getItem());
    }

    public boolean isContainerIngredient(ItemStack stack) {
        return containerMixes.stream().anyMatch(mix -> mix.ingredient().test(stack));
    }

    public boolean isPotionIngredient(ItemStack stack) {
        return potionMixes.stream().anyMatch(mix -> mix.ingredient().test(stack));
    }

    public boolean hasMix(ItemStack input, ItemStack ingredient) {
        return isContainer(input) && (hasContainerMix(input, ingredient) || hasPotionMix(input, ingredient));
    }

    public boolean hasContainerMix(ItemStack input, ItemStack ingredient) {
        return containerMixes.stream().anyMatch(mix -> mix.from() == input.getItem() && mix.ingredient().test(ingredient));
    }

    public boolean hasPotionMix(ItemStack input, ItemStack ingredient) {
        PotionContents contents = input.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return potionMixes.stream().anyMatch(mix -> contents.potion().isPresent()
                && mix.from() == contents.potion().get().value() && mix.ingredient().test(ingredient));
    }

    /** The potion brewed from the bottle with the ingredient, or the bottle itself when nothing mixes. */
    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        // Only these mixes are tried; NeoForge's PotionBrewing also consults its registered
        // brewing recipes.
        if (potion.isEmpty()) return potion;
        PotionContents contents = potion.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        if (contents.potion().isEmpty()) return potion;
        Holder<Potion> held = contents.potion().get();
        for (Mix<Item> mix : containerMixes) {
            if (mix.from() == potion.getItem() && mix.ingredient().test(ingredient)) {
                return PotionContents.createItemStack(mix.to(), held);
            }
        }
        for (Mix<Potion> mix : potionMixes) {
            if (mix.from() == held.value() && mix.ingredient().test(ingredient)) {
                return PotionContents.createItemStack(potion.getItem(), mix.toHolder());
            }
        }
        return potion;
    }

    private record Mix<T>(T from, Ingredient ingredient, T to, Holder<T> toHolder) {
    }

    public static final class Builder {
        private final List<Item> containers = new ArrayList<>();
        private final List<Mix<Item>> containerMixes = new ArrayList<>();
        private final List<Mix<Potion>> potionMixes = new ArrayList<>();

        /**
         * This takes any item, where Minecraft throws IllegalArgumentException unless the
         * container is a PotionItem.
         */
        public Builder addContainer(Item container) {
            containers.add(container);
            return this;
        }

        /**
         * This accepts any items as from and to, where Minecraft requires a PotionItem for both
         * and throws otherwise; there is no feature-flag check either, unlike Minecraft's builder,
         * which skips mixes of disabled items.
         */
        public Builder addContainerRecipe(Item from, Item ingredient, Item to) {
            containerMixes.add(new Mix<>(from, Ingredient.of(ingredient), to, null));
            return this;
        }

        public Builder addMix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
            potionMixes.add(new Mix<>(from.value(), Ingredient.of(ingredient), to.value(), to));
            return this;
        }

        public PotionBrewing build() {
            return new PotionBrewing(containers, containerMixes, potionMixes);
        }
    }
}
