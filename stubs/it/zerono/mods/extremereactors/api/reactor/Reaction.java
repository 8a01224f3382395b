// Stand-in for Extreme Reactors' Reaction: burning a fuel reactant into a waste reactant.
package it.zerono.mods.extremereactors.api.reactor;

import it.zerono.mods.extremereactors.api.IMapping;

/** fuelAmount of the fuel burns into wasteAmount of the waste. */
public record Reaction(Reactant fuel, int fuelAmount, Reactant waste, int wasteAmount) implements IMapping<Reactant, Reactant> {
    @Override
    public Reactant getSource() {
        return fuel;
    }

    @Override
    public Reactant getProduct() {
        return waste;
    }

    @Override
    public int getSourceAmount() {
        return fuelAmount;
    }

    @Override
    public int getProductAmount() {
        return wasteAmount;
    }
}
