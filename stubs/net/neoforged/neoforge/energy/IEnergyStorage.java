// Stand-in for net.neoforged.neoforge.energy.IEnergyStorage (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
}
