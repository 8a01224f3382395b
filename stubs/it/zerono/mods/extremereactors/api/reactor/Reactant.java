// Stand-in for Extreme Reactors' Reactant: a reactor fuel or waste, by name.
package it.zerono.mods.extremereactors.api.reactor;

public record Reactant(String name) {
}
