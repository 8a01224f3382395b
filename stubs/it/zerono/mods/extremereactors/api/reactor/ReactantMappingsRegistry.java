// Stand-in for Extreme Reactors' ReactantMappingsRegistry: which items and fluids are which reactants, both ways.
package it.zerono.mods.extremereactors.api.reactor;

import it.zerono.mods.extremereactors.api.IMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Each register call fills two maps: a forward mapping keyed by the item or fluid, and a reverse
 * mapping appended to the reactant's list. Registering an item or fluid again replaces its forward
 * mapping but adds a second reverse entry, and the reverse lookups return copies of those lists.
 */
public class ReactantMappingsRegistry {
    private static final Map<Item, IMapping<Item, Reactant>> FROM_SOLID = new ConcurrentHashMap<>();
    private static final Map<Fluid, IMapping<Fluid, Reactant>> FROM_FLUID = new ConcurrentHashMap<>();
    private static final Map<Reactant, List<IMapping<Reactant, Item>>> TO_SOLID = new ConcurrentHashMap<>();
    private static final Map<Reactant, List<IMapping<Reactant, Fluid>>> TO_FLUID = new ConcurrentHashMap<>();

    /** itemAmount items are reactantAmount units of the reactant, and back. */
    public static void registerSolid(Item item, int itemAmount, Reactant reactant, int reactantAmount) {
        FROM_SOLID.put(item, new ReactantMapping<>(item, itemAmount, reactant, reactantAmount));
        TO_SOLID.computeIfAbsent(reactant, r -> new ArrayList<>())
                .add(new ReactantMapping<>(reactant, reactantAmount, item, itemAmount));
    }

    /** fluidAmount mB are reactantAmount units of the reactant, and back. */
    public static void registerFluid(Fluid fluid, int fluidAmount, Reactant reactant, int reactantAmount) {
        FROM_FLUID.put(fluid, new ReactantMapping<>(fluid, fluidAmount, reactant, reactantAmount));
        TO_FLUID.computeIfAbsent(reactant, r -> new ArrayList<>())
                .add(new ReactantMapping<>(reactant, reactantAmount, fluid, fluidAmount));
    }

    public static Optional<IMapping<Item, Reactant>> getFromSolid(ItemStack stack) {
        return stack.isEmpty() ? Optional.empty() : Optional.ofNullable(FROM_SOLID.get(stack.getItem()));
    }

    public static Optional<IMapping<Fluid, Reactant>> getFromFluid(FluidStack stack) {
        return stack.isEmpty() ? Optional.empty() : Optional.ofNullable(FROM_FLUID.get(stack.getFluid()));
    }

    public static Optional<List<IMapping<Reactant, Item>>> getToSolid(Reactant reactant) {
        return Optional.ofNullable(TO_SOLID.get(reactant)).map(List::copyOf);
    }

    public static Optional<List<IMapping<Reactant, Fluid>>> getToFluid(Reactant reactant) {
        return Optional.ofNullable(TO_FLUID.get(reactant)).map(List::copyOf);
    }

    public static ItemStack getSolidStackFrom(IMapping<Reactant, Item> mapping, int amount) {
        return new ItemStack(mapping.getProduct(), amount);
    }

    public static FluidStack getFluidStackFrom(IMapping<Reactant, Fluid> mapping, int amount) {
        return new FluidStack(mapping.getProduct(), amount);
    }
}
