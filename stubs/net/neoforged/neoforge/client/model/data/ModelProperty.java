// Stand-in for net.neoforged.neoforge.client.model.data.ModelProperty (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
