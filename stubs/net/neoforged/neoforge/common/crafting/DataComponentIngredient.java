// Stand-in for NeoForge's DataComponentIngredient: matches given items whose data components fit a template.
package net.neoforged.neoforge.common.crafting;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

public final class DataComponentIngredient implements ICustomIngredient {
    private final Set<Item> items;
    private final ItemStack template;
    private final DataComponentPredicate predicate;
    private final boolean strict;

    private DataComponentIngredient(Set<Item> items, ItemStack template, DataComponentPredicate predicate, boolean strict) {
        this.items = items;
        this.template = template;
        this.predicate = predicate;
        this.strict = strict;
    }

    /** Strict: same item and exactly the same components as the stack; otherwise the stack's components must all be present. */
    public static Ingredient of(boolean strict, ItemStack stack) {
        ItemStack template = stack.copyWithCount(1);
        return new DataComponentIngredient(Set.of(stack.getItem()), template, null, strict).toVanilla();
    }

    /** Strict: the stack's changed components are exactly the predicate's; otherwise they must include them. */
    public static Ingredient of(boolean strict, DataComponentPredicate predicate, ItemLike... items) {
        Set<Item> set = new LinkedHashSet<>();
        Arrays.stream(items).forEach(item -> set.add(item.asItem()));
        return new DataComponentIngredient(Set.copyOf(set), null, predicate, strict).toVanilla();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !items.contains(stack.getItem())) return false;
        if (template != null) {
            if (strict) return ItemStack.isSameItemSameComponents(template, stack);
            DataComponentMap wanted = template.getComponents();
            DataComponentMap actual = stack.getComponents();
            for (DataComponentType<?> type : wanted.keySet()) {
                if (!Objects.equals(wanted.get(type), actual.get(type))) return false;
            }
            return true;
        }
        return strict ? stack.getComponentsPatch().equals(predicate.asPatch()) : predicate.test(stack.getComponents());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DataComponentIngredient o) || strict != o.strict || !items.equals(o.items)
                || !Objects.equals(predicate, o.predicate) || (template == null) != (o.template == null)) return false;
        return template == null || ItemStack.isSameItemSameComponents(template, o.template);
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, predicate, strict);
    }

    @Override
    public Stream<ItemStack> getItems() {
        if (template != null) return Stream.of(template.copy());
        // Each example stack is a plain new stack of the item in this stub, without the
        // predicate's components, unlike NeoForge, which applies them to every stack it shows.
        return items.stream().map(ItemStack::new);
    }
}
