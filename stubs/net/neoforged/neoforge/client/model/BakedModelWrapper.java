// Stand-in for net.neoforged.neoforge.client.model.BakedModelWrapper (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T> {
}
